/*
 * Abstract base activity that owns a MyWalletBuyController for its lifetime: created and
 * registered in onCreate, released in onDestroy. The controller's pay-done events are routed to
 * setResourceToggleListener and its buy-done events to onBuyCompleted. Both methods only log here
 * unless a subclass overrides them. getPresenter and getBuyListener expose the controller and the
 * buy callback, and both are null before onCreate.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.model.entity.ResourceDetailEntity;

public abstract class MyWalletBuyableActivity extends BaseActionBarActivity implements WalletCallback {

    public void setResourceToggleListener(MyWalletBuyController helper) {
        Log.d("MyWallet", "MyWalletBuyableActivity with NOT derived method onRefreshUi");
    }

    public void onBuyCompleted(MyWalletBuyController helper, ResourceDetailEntity mr, View button) {
        // mr.getId() is called unguarded, so a null mr throws here unless a subclass overrides
        // this method.
        Log.e("MyWallet", "MyWalletBuyableActivity with NOT derived method onBuyCompleted mr:" + mr.getId());
    }

    private MyWalletBuyController helper;
    private MyWalletBuyController.BuyDoneListener buyCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new MyWalletBuyController(this);
        helper.register();

        final MyWalletBuyableActivity activity = this;

        helper.setPayDoneListener(new MyWalletBuyController.PayDoneListener() {

            @Override
            public void onPayDone() {
                // Goes through the activity reference so the call reaches the subclass override
                // with the current controller.
                activity.setResourceToggleListener(activity.helper);
            }
        });

        this.buyCallback = new MyWalletBuyController.BuyDoneListener() {

            @Override
            public void onBuyDone(ResourceDetailEntity mr, View button) {
                activity.onBuyCompleted(activity.helper, mr, button);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the register call in onCreate; the controller is released after the base class
        // teardown.
        helper.release();
    }

    public MyWalletBuyController getPresenter() {
        return helper;
    }

    /**
     * Returns the listener built in onCreate, which forwards to onBuyCompleted with this
     * activity's controller.
     */
    public MyWalletBuyController.BuyDoneListener getBuyListener() {
        return buyCallback;
    }
}

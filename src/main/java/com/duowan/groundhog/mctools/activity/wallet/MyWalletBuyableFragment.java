/*
 * A fragment base class that ties a MyWalletBuyController to its own lifecycle and sends the
 * controller's pay-done and buy-done events to two hook methods, which by default only log. In
 * onActivityCreated it releases any earlier controller, then creates and registers a new one. It
 * attaches a pay-done listener that calls onRefreshUi and builds the buy-done listener that calls
 * onBuyCompleted. onDestroy releases the controller, and the WalletCallback getters hand the
 * controller and listener to callers. The header and hasResources helpers cast the host to
 * ResourceManagerActivity, so they need that host type.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceManagerActivity;
import com.selbezo.model.entity.ResourceDetailEntity;

public class MyWalletBuyableFragment extends DelayedHintFragment implements WalletCallback{

    private MyWalletBuyController presenter;
    private MyWalletBuyController.BuyDoneListener buyListener;

    /**
     * Hook run each time the controller reports a finished payment; the base version only writes a
     * log line.
     */
    public void onRefreshUi(MyWalletBuyController presenter) {
        Log.d("MyWallet", "MyWalletBuyableFragment with NOT derived method onRefreshUi");
    }

    /**
     * Hook run for a finished buy while the fragment is attached; mr must not be null, since its
     * id is read for the log.
     */
    public void onBuyCompleted(MyWalletBuyController presenter, ResourceDetailEntity mr, View view) {
        Log.e("MyWallet", "MyWalletBuyableFragment with NOT derived method onBuyCompleted mr:" + mr.getId() );
    }

    /**
     * Reports the hint as loaded in every case, whatever allowTooLong is.
     */
    @Override
    public boolean onLoadHint(boolean allowTooLong) {
        return true;
    }

    @Override
    public MyWalletBuyController getPresenter() {
        return this.presenter;
    }

    @Override
    public MyWalletBuyController.BuyDoneListener getBuyListener() {
        return buyListener;
    }

    /**
     * Reads the long extra from the host activity's intent; it returns 0 when no activity is
     * attached, the intent is null or the extra is absent.
     */
    public long getTicketEntityId() {
        return (getActivity() != null && getActivity().getIntent() != null) ?
                getActivity().getIntent().getLongExtra("ticketEntityId", 0) : 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // presenter and buyListener exist only from onActivityCreated on, so the getters return
        // null before that. register here is paired with release in onDestroy, or below when the
        // view is recreated and a previous controller exists.
        if (this.presenter != null) {
            this.presenter.release();
        }
        this.presenter = new MyWalletBuyController(getActivity());
        this.presenter.register();
        // The anonymous listeners call the hooks through this reference and read the presenter
        // field at event time, so they see the controller current when the event fires.
        final MyWalletBuyableFragment fragment = this;
        presenter.setPayDoneListener(new MyWalletBuyController.PayDoneListener() {
            @Override
            public void onPayDone() {
                fragment.onRefreshUi(fragment.presenter);
            }
        });

        this.buyListener = new MyWalletBuyController.BuyDoneListener() {
            @Override
            public void onBuyDone(ResourceDetailEntity mr, View view) {
                // Buy events that arrive after the fragment is detached are dropped, because
                // getActivity() returns null then.
                if(fragment.getActivity() != null) {
                    fragment.onBuyCompleted(fragment.presenter, mr, view);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onActivityCreated.
        this.presenter.release();
    }

    // Header view that jumps to the recommend tab
    public View createMoreHeader() {
        // Inflated with a null parent, so the caller decides where the view is attached.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.inflate_recommend_more_header_view, null);
        final MyWalletBuyableFragment fragment = this;
        TextView btn = (TextView)view.findViewById(R.id.find_more_recommend);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ResourceManagerActivity)fragment.getActivity()).showRecommendTab();
            }
        });

        return view;
    }

    public boolean hasResources() {
        // True while the host's recommend tab is selected; this needs the host to be a
        // ResourceManagerActivity.
        return ((ResourceManagerActivity)getActivity()).isRecommendTabSelected();
    }
}

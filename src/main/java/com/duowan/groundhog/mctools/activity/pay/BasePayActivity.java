/*
 * Registers each pay activity as a PayApi observer from onCreate until onDestroy, so pay results
 * reach it only while it is alive. Errors are logged and their message shown as a short toast.
 * Successes are only logged here. getPayParams hands out the application-wide request parameter
 * map.
 */
package com.duowan.groundhog.mctools.activity.pay;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.netapi.PayApi;

import java.util.Map;

public class BasePayActivity extends BaseActionBarActivity implements PayApi.PayApiObserver {

    protected Map<String, String> getPayParams() {
        return MyApplication.getInstance().getRequestParams();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay paired with removeObserver in onDestroy, or the activity would keep receiving
        // callbacks after it is destroyed.
        PayApi.addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PayApi.removeObserver(this);
    }

    @Override
    public void onPayApiError(PayApi.PayApiWhich which, int payWhich, String message) {
        Log.d("MyWallet", "BasePayActivity onPayApiError which:" + which + ", message:" + message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPayApiSuccess(PayApi.PayApiWhich which, PayApi.PayApiResult result) {
        Log.d("MyWallet", "BasePayActivity onPayApiSuccess which:" + which);
    }
}

/*
 * Receives the result Intent that comes back from the QQ wallet and reports it to the SDK's pay
 * result listener. onCreate and onNewIntent both pass the Intent to qqApi with this activity as
 * handler, so the response arrives in a(). That method maps it to onSuccess, onCancel or onError
 * and then finishes.
 */
package com.belnevik.sdk.kpay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.listener.PayResultListener;

/**
 * QQ钱包支付结果回调页面
 */
public class QQWalletCallbackActivity extends Activity implements com.a.a.a.a.b_2 {
    private com.a.a.a.a.a_2 qqApi;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent keeps getIntent() in step with the newest Intent before it is passed on.
        setIntent(intent);
        qqApi.a(intent, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId = (String) KPaySDK.getParam("qqAppId");
        // With no qqAppId configured, the activity closes at once and no listener is notified.
        if (appId == null) {
            finish();
            return;
        }

        qqApi = com.a.a.a.a.c_2.a(this, appId);
        qqApi.a(getIntent(), this);
    }

    @Override
    public void a(com.a.a.a.b.a.b_2 response) {
        // result feeds only the log line; a null response shows a toast and reports nothing to the
        // listener.
        String result = "";
        if (response == null) {
            Toast.makeText(this, "response is empty from qq wallet", Toast.LENGTH_SHORT).show();
        } else if (response instanceof com.a.a.a.b.b.b_2) {
            com.a.a.a.b.b.b_2 payResponse = (com.a.a.a.b.b.b_2) response;

            result = " apiName:" + payResponse.e + " serialnumber:" + payResponse.l + " isSucess:"
                    + payResponse.a() + " retCode:" + payResponse.c + " retMsg:"
                    + payResponse.d;

            // payResponse.l is the id passed to every listener call here; the extra fields are
            // added to the log only when c() is false.
            if (payResponse.a()) {
                if (!payResponse.c()) {
                    result += (" transactionId:" + payResponse.g + " payTime:" + payResponse.h
                            + " callbackUrl:" + payResponse.j + " totalFee:" + payResponse.i
                            + " spData:" + payResponse.k);
                }
                PayResultListener payResultListener = KPaySDK.getApi().getPayResultListener();
                if (null != payResultListener) {
                    payResultListener.onSuccess(payResponse.l);
                }
            } else {
                PayResultListener payResultListener = KPaySDK.getApi().getPayResultListener();
                if (null != payResultListener) {
                    // A code of -1 is reported as a cancel; any other failing code goes to
                    // onError, with c as the code and d as the message.
                    if (payResponse.c == -1) {
                        payResultListener.onCancel(payResponse.l);
                    } else {
                        payResultListener.onError(payResponse.l, payResponse.c, payResponse.d);
                    }
                }
            }
        } else {
            result = "response is not PayResponse.";
        }

        Log.i("KPay", "callback from qq: " + result);
        // Every branch ends here, so the activity closes after each response.
        finish();
    }
}

package com.belnevik.sdk.kpay.alipay;

import android.app.Activity;

import com.belnevik.sdk.kpay.entity.PayParam;

/** Pays through a phone or game card, paid on the service's card page, opened in PayWebViewActivity. */
public class CardChannelPay extends PayChannel2 {
    @Override
    public void pay(Activity activity, PayParam payParam) {
        payInWebView(activity, payParam);
    }
}

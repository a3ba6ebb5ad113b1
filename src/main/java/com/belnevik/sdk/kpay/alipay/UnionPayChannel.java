package com.belnevik.sdk.kpay.alipay;

import android.app.Activity;

import com.belnevik.sdk.kpay.entity.PayParam;

/** Pays through UnionPay's pay page, opened in PayWebViewActivity. */
public class UnionPayChannel extends PayChannel2 {
    @Override
    public void pay(Activity activity, PayParam payParam) {
        payInWebView(activity, payParam);
    }
}

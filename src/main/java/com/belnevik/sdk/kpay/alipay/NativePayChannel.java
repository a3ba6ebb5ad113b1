package com.belnevik.sdk.kpay.alipay;

import android.app.Activity;

import com.belnevik.sdk.kpay.entity.PayParam;

/** Pays through the pay page of a channel the SDK has no app for (e.g. WeChat or QQ through their web pages), opened in PayWebViewActivity. */
public class NativePayChannel extends PayChannel2 {
    @Override
    public void pay(Activity activity, PayParam payParam) {
        payInWebView(activity, payParam);
    }
}

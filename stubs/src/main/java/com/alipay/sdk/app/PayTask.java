// Stand-in for Alipay's PayTask (served as com.alipay.sdk:alipaysdk-android, but a billing
// service, not rebuilt). Every payment answers unpaid: status 4000, the order was not paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={4000};memo={Alipay is not available};result={}";
    }
}

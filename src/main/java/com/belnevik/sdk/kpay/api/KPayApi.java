/*
 * The payment api that KPaySDK creates on initialize: the app sets its channel-list and
 * payment-result listeners here, asks for an order's channels and starts a payment.
 */
package com.belnevik.sdk.kpay.api;

import android.app.Activity;

import com.belnevik.sdk.kpay.entity.PayParam;
import com.belnevik.sdk.kpay.listener.GetPayChannelListListener;
import com.belnevik.sdk.kpay.listener.PayResultListener;

public interface KPayApi {
    void setPayChannelListListener(GetPayChannelListListener listListener);

    GetPayChannelListListener getPayChannelListListener();

    void getPayChannelList(String orderId);

    void setPayResultListener(PayResultListener listener);

    PayResultListener getPayResultListener();

    void pay(Activity activity, PayParam payParam);
}

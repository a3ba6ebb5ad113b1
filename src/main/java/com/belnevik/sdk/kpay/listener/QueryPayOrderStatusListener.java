package com.belnevik.sdk.kpay.listener;

/** The answer to an order status query; status is an Order.Status code. */
public interface QueryPayOrderStatusListener {
    void onSuccess(String orderId, int status, String message);

    void onError(String orderId, int errorCode, String message);
}

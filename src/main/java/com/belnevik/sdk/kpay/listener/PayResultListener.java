package com.belnevik.sdk.kpay.listener;

/** The outcome of a payment, told once per order. */
public interface PayResultListener {
    void onSuccess(String orderId);

    void onCancel(String orderId);

    void onPending(String orderId);

    void onError(String orderId, int errorCode, String message);
}

/*
 * Reports a failed verification: passes order id, code and message to the app's PayResultListener
 * when one is set, then releases the poller, cancelling its queued tasks and finishing its
 * activity.
 */
package com.belnevik.sdk.kpay.poll;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.listener.PayResultListener;

class PayErrorCallback implements Runnable {
    final String orderId;
    final int code;
    final String message;
    final PayOrderPoller.PollListener pollListener;

    PayErrorCallback(PayOrderPoller.PollListener pollListener, String orderId, int errorCode, String errorMessage) {
        this.pollListener = pollListener;
        this.orderId = orderId;
        this.code = errorCode;
        this.message = errorMessage;
    }

    public void run() {
        PayResultListener listener = KPaySDK.getApi().getPayResultListener();
        if (listener != null) {
            listener.onError(orderId, code, message);
        }
        pollListener.poller.release(); //结束验证
    }
}

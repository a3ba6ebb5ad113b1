/*
 * Same reporting as PayErrorCallback, used when a status code is unknown or falls to the poller's
 * default branch: onError with the raw status as the code when a listener is set, then release of
 * the poller.
 */
package com.belnevik.sdk.kpay.poll;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.listener.PayResultListener;

class PayErrorNotifier implements Runnable {
    final PayOrderPoller.PollListener pollListener;
    final String orderId;
    final int code;
    final String message;

    PayErrorNotifier(PayOrderPoller.PollListener pollListener, String orderId, int code, String message) {
        this.pollListener = pollListener;
        this.orderId = orderId;
        this.code = code;
        this.message = message;
    }

    public void run() {
        PayResultListener listener = KPaySDK.getApi().getPayResultListener();
        if (listener != null) {
            listener.onError(orderId, code, message);
        }
        pollListener.poller.release(); //结束验证
    }
}

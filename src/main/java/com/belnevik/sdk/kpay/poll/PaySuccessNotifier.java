/*
 * Reports the verified success, used when the status is 6: calls onSuccess on the app's
 * PayResultListener when one is set, then releases the poller.
 */
package com.belnevik.sdk.kpay.poll;

import com.belnevik.sdk.kpay.KPaySDK;
import com.belnevik.sdk.kpay.listener.PayResultListener;

class PaySuccessNotifier implements Runnable {
    final PayOrderPoller.PollListener pollListener;
    final String orderId;

    PaySuccessNotifier(PayOrderPoller.PollListener pollListener, String orderId) {
        this.pollListener = pollListener;
        this.orderId = orderId;
    }

    public void run() {
        PayResultListener listener = KPaySDK.getApi().getPayResultListener();
        if (listener != null) {
            listener.onSuccess(orderId);
        }
        pollListener.poller.release();
    }
}

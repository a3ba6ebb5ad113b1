package com.belnevik.sdk.kpay.poll;

import com.belnevik.sdk.kpay.api.PayCallbackRegistry;

/** One poll: asks for the order status again while polling goes on. */
class PollTask implements Runnable {
    final PayOrderPoller poller;

    PollTask(PayOrderPoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        if (PayCallbackRegistry.getQueryOrderStatusListener() != null) {
            PayCallbackRegistry.queryOrderStatus(poller.orderId);
        }
    }
}

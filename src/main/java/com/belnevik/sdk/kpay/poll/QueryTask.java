package com.belnevik.sdk.kpay.poll;

import com.belnevik.sdk.kpay.api.PayCallbackRegistry;

/** Asks the payment service for the poller's order status once. */
class QueryTask implements Runnable {
    final PayOrderPoller poller;

    QueryTask(PayOrderPoller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        PayCallbackRegistry.queryOrderStatus(poller.orderId);
    }
}

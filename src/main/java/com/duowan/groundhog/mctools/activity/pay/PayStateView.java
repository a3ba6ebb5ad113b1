/*
 * Contract between a payment screen and whatever drives it: callbacks for status changes, order
 * results, order checks and per-channel payment, methods that display messages, products and
 * channels, and getters that expose the screen's current selection, pay type, balance, status,
 * channel index, channel and start time.
 */
package com.duowan.groundhog.mctools.activity.pay;

import com.selbezo.netapi.PayApi;
import com.belnevik.sdk.kpay.entity.PayChannel;

import java.util.List;

public interface PayStateView {

    /**
     * Each of the four callbacks declares throws Throwable, so every caller must catch or rethrow
     * Throwable.
     */
    void onStatusChanged(String newStatus, int type) throws Throwable;

    void onOrderResult(String resultStr, int resultCode, String resultDesc) throws Throwable;

    void onOrderChecked(String orderId, long balance, int type, PayApi.CheckOrderResult result) throws Throwable;

    void onChannelPay(String orderId, PayChannel payChannel, PayApi.Product product) throws Throwable;

    void showMessage(String message);

    void showProducts(List<? extends PayApi.Product> products);

    void showChannels(List<PayChannel> channels, List<PayChannel> olderChannels);

    PayApi.Product getSelectedProduct();

    int getPayType();

    long getBalance();

    int getStatus();

    int getChannelIndex();

    void reset();
    PayChannel getCurrentChannel();
    long getStartTime() ;
}

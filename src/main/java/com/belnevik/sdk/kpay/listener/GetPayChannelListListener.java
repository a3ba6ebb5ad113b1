/*
 * Told on the main thread, either with the fetched channels (card channels in their own list) or
 * with the error code and message.
 */
package com.belnevik.sdk.kpay.listener;

import com.belnevik.sdk.kpay.entity.CardPayChannel;
import com.belnevik.sdk.kpay.entity.PayChannel;

import java.util.List;

public interface GetPayChannelListListener {
    void onSuccess(List<PayChannel> payChannels, List<CardPayChannel> cardPayChannels);

    void onError(int errorCode, String message);
}

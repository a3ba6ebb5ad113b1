/*
 * Carries what PayChannel2.order sends to the service for one payment; each field becomes one
 * query value.
 */
package com.belnevik.sdk.kpay.entity;

import java.io.Serializable;

/** One payment request: the order, the amount in yuan, the channel and what is bought. */
public class PayParam implements Serializable {
    private String orderId;
    /**
     * A double sent through String.valueOf, so 12 goes as "12.0".
     */
    private double amount;
    /**
     * channelId and channelType are ints here and are sent as decimal strings, while PayChannel
     * keeps the channel type as text.
     */
    private int channelId;
    private int channelType;
    private int currency;
    private String productName;
    private String productDesc;
    /**
     * Sent as this order's appId, apart from the id given to KPaySDK.initialize, which the channel
     * list request uses.
     */
    private String appId;
    /**
     * Sent under the key "card"; when null, an empty value is sent.
     */
    private String cardChannelParam;

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public int getChannelId() { return channelId; }
    public void setChannelId(int channelId) { this.channelId = channelId; }
    public int getChannelType() { return channelType; }
    public void setChannelType(int channelType) { this.channelType = channelType; }
    public int getCurrency() { return currency; }
    public void setCurrency(int currency) { this.currency = currency; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getProductDesc() { return productDesc; }
    public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCardChannelParam() { return cardChannelParam; }
    public void setCardChannelParam(String cardChannelParam) { this.cardChannelParam = cardChannelParam; }
}

package com.belnevik.sdk.kpay.entity.order;

/** An order to be paid in the Alipay app; url is the order string the service signed. */
public class AliPayOrder extends Order {
    private final String url;

    public AliPayOrder(String orderId, String url) {
        super(orderId);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

package com.belnevik.sdk.kpay.entity;

import java.io.Serializable;

/**
 * A way to pay, as the payment service lists it: id, title, type (how the SDK pays through it:
 * 1 native, 2 web, 3 app, 4 app or native, 5 card) and its kind, e.g. "PhoneCard".
 */
public class PayChannel implements Serializable {
    protected int id;
    protected String title;
    protected int type;
    protected String channelType = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }
}

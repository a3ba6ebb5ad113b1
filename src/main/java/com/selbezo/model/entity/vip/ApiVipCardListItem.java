package com.selbezo.model.entity.vip;

import java.io.Serializable;

public class ApiVipCardListItem implements Serializable {
    public int counts;
    public int hebi;
    public String iconUrl;
    public String name;
    public long objectId;
    public int status;
    public int subTypeId;
    public long ticketEntityId;
    public int ticketTypeId;
    public int typeId;

    /** Type 2 cards buy the resource named by objectId. */
    public boolean isBuyResourceCard() {
        return typeId == 2;
    }

    /** Type 3 cards are hebi (coin) cards; their value is in hebi. */
    public boolean isHebiCard() {
        return typeId == 3;
    }
}

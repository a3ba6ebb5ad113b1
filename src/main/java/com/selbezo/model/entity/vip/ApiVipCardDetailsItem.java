/*
 * Extends ApiVipCardListItem with a description, image URL, expiry date text and the int flags
 * allowUseBtn and canSend.
 */
package com.selbezo.model.entity.vip;

import java.io.Serializable;

public class ApiVipCardDetailsItem extends ApiVipCardListItem implements Serializable {
    public int allowUseBtn;
    public int canSend;
    public String descn;
    public String expireDateStr;
    public String imageUrl;
}

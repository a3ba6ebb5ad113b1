/*
 * Describes one VIP item by name, icon, desc, permDescUrl and an int isShow flag.
 */
package com.selbezo.model.entity.vip;

import java.io.Serializable;

public class ApiVipItemInfo implements Serializable {
    public String desc;
    public String icon;
    public int isShow;
    public String name;
    public String permDescUrl;
}

/*
 * Holds a list of ApiVipItemInfo entries and a permDescUrl.
 */
package com.selbezo.model.entity.vip;

import java.io.Serializable;
import java.util.List;

public class ApiVipInfo implements Serializable {
    public List<ApiVipItemInfo> apiVipItemInfoList;
    public String permDescUrl;
}

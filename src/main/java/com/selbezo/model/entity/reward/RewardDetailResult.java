/*
 * Reward detail result with the tip user and tip info, plus period items keyed by year and month,
 * each with a total and its orders. Money amounts and deal times are strings, not numbers.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;

public class RewardDetailResult implements Serializable {
    public TipUser tipUser;
    public TipInfo tipInfo;
    public List<RewardDetailItem> items;

    public class RewardDetailItem implements Serializable{
        public int year;
        public int month;
        public String periods;
        public String totalMoney;
        public List<OrderItem> orders;
    }

    public class OrderItem implements Serializable{
        public long userId;
        public String nickName;
        public String avatarUrl;
        public String payMoney;
        public String dealTime;
        public String entranceLink;
        public String entranceDescn;
    }
}

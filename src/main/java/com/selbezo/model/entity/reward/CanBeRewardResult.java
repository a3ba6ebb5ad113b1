/*
 * Holds one reward item: an order count, an end time, the tip user and the list of ordering users,
 * each with an id, nickname and avatar.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;

public class CanBeRewardResult implements Serializable {

    public CanBeRewardItem item;

    public class CanBeRewardItem implements Serializable{
        public int orderCount;
        public long endTime;
        public TipUser tipUser;
        public List<OrderUsers> orderUsers;
    }

    public class OrderUsers implements Serializable{
        public long userId;
        public String nickName;
        public String avatarUrl;
    }
}

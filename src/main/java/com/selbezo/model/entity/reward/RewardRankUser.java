/*
 * Describes one ranked user by id, nickname, avatar and an int payMoney.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;

public class RewardRankUser implements Serializable {
    public String avatarUrl;
    public String nickName;
    public int payMoney;
    public long userId;
}

/*
 * Bundles the RewardRankUser list with an orderCount, MoneyLabel tags and an int userMoneySwitch.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;

public class RewardRankResult implements Serializable {
    public int orderCount;
    public List<RewardLevelResult.MoneyLabel> tags;
    public int userMoneySwitch;
    public List<RewardRankUser> users;
}

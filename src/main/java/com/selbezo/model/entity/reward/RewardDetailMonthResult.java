/*
 * Holds a list of RewardDetailResult.OrderItem entries in items.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;
import java.util.List;

public class RewardDetailMonthResult implements Serializable {
    public List<RewardDetailResult.OrderItem> items;
}

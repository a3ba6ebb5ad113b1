/*
 * Holds a double balance, with totalTip and yesterdayTip kept as strings.
 */
package com.selbezo.model.entity.reward;

import java.io.Serializable;

public class TipInfo implements Serializable {
    public double balance;
    public String totalTip;
    public String yesterdayTip;
}

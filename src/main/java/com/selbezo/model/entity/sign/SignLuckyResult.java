/*
 * Holds a currentTime, the int flags firstFlag and signFlag, the needSignDays and weekSignDays
 * counts, and three tip texts.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class SignLuckyResult implements Serializable {
    public long currentTime;
    public int firstFlag;
    public int needSignDays;
    public int signFlag;
    public String tips1;
    public String tips2;
    public String tipsBtn;
    public int weekSignDays;
}

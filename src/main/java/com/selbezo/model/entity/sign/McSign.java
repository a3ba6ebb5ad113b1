/*
 * Holds one user's sign-in record: the total, consecutive and re-sign counts, the creation and
 * last sign times, and a signHistory string. Every field is private with a getter and no setter,
 * so only reflection, such as a deserializer, fills them, and nothing can change them through this
 * class.
 */
package com.selbezo.model.entity.sign;

import java.io.Serializable;

public class McSign implements Serializable {
    private int allSignCount;
    private int continueSignCount;
    private long createTime;
    private long lastSignTime;
    private int reSignCount;
    private String signHistory;
    private long userId;

    public int getAllSignCount() {
        return allSignCount;
    }

    public int getContinueSignCount() {
        return continueSignCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLastSignTime() {
        return lastSignTime;
    }

    public int getReSignCount() {
        return reSignCount;
    }

    public String getSignHistory() {
        return signHistory;
    }

    public long getUserId() {
        return userId;
    }
}

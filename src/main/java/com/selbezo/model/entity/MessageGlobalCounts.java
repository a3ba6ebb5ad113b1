/*
 * Public counters for unread messages, unused packs and unused tickets, plus two long times and a
 * header icon.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessageGlobalCounts implements Serializable {
    public long latestPublishTime;
    public long timestamp;
    public int unReadCounts;
    public int unUsedPackCount;
    public int unUsedTicketCount;
    public String userHeaderIcon;
}

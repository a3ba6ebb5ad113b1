package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The server's last update time and the unread count of one message type for one user.
 */
@DatabaseTable(tableName = "tb_message_update_time")
public class MessageUpdateTimeCounts implements Serializable {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long userId;
    @DatabaseField
    public long type;
    @DatabaseField
    public long updateTime;
    @DatabaseField
    public int counts;
}

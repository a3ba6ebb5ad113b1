/*
 * Stores one system message as an ORMLite row whose fields are public and are set and read
 * directly.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A system message kept for user userId.
 */
@DatabaseTable(tableName = "tb_message_system")
public class MessageSystemList implements Serializable {
    /**
     * A generated local key, separate from the messageId column, so this class does not reject
     * duplicate messageIds.
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long userId;
    @DatabaseField
    public int messageId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String content;
    @DatabaseField
    public String linkList;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public long createTime;
}

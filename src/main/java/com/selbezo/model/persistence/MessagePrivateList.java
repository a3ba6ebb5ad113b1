/*
 * Stores one private message as an ORMLite row whose public fields callers set and read directly.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A private message between the signed-in user (nativeUserId) and userId.
 */
@DatabaseTable(tableName = "tb_message_private")
public class MessagePrivateList implements Serializable {
    /**
     * A generated local key, separate from messageId; messageType is a plain int with no codes
     * defined here.
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long nativeUserId;
    @DatabaseField
    public long userId;
    @DatabaseField
    public int messageId;
    @DatabaseField
    public int messageType;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
    @DatabaseField
    public String content;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public long createTime;
}

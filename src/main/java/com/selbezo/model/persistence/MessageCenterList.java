package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A conversation in the local message list of the signed-in user (nativeUserId). type tells the
 * kind of conversation; userId is the other side (-1, -2, -3 for the system conversations).
 */
@DatabaseTable(tableName = "tb_message_center")
public class MessageCenterList implements Serializable {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long nativeUserId;
    @DatabaseField
    public long userId;
    @DatabaseField
    public int type;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
    @DatabaseField
    public String signature;
    @DatabaseField
    public String content;
    @DatabaseField
    public int counts;
    @DatabaseField
    public long sendDate;
}

/*
 * Stores one reply or notice message as an ORMLite row with public fields. It carries the replied
 * object and its context object by id, type and subtype.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A reply or notice message for user userId; subType tells the kind.
 */
@DatabaseTable(tableName = "tb_message_reply")
public class MessageReplyList implements Serializable {
    /**
     * Generated on insert and distinct from messageId, so duplicate messageIds are not rejected
     * here.
     */
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public long userId;
    @DatabaseField
    public int messageId;
    @DatabaseField
    public int subType;
    /**
     * A Long rather than a long, so the column can be null, and unboxing it into a long throws
     * when it is.
     */
    @DatabaseField
    public Long senderUserId;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatarUrl;
    @DatabaseField
    public String content;
    @DatabaseField
    public String replyContent;
    @DatabaseField
    public long objectId;
    @DatabaseField
    public int commentSubjectType;
    @DatabaseField
    public long contextObjectId;
    @DatabaseField
    public int contextObjectType;
    @DatabaseField
    public int contextObjectSubType;
    @DatabaseField
    public int floorCount;
    @DatabaseField
    public int ext;
    @DatabaseField
    public String ext2;
    @DatabaseField
    public long sendDate;
    @DatabaseField
    public long createTime;
}

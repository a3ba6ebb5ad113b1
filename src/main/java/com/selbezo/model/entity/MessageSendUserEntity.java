/*
 * Public profile fields of one user: avatar URL, nickname, signature and a long userId.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessageSendUserEntity implements Serializable {
    public String avatarUrl;
    public String nickName;
    public String signature;
    public long userId;
}

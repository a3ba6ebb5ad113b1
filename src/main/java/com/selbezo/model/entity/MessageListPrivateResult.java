/*
 * Plain data holder for one page of private messages: the message entries, the user relation, the
 * sender, the other user's settings and a timestamp, with no logic of its own.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageListPrivateResult implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;
    public List<MessagePrivateEntity> items;
    public MessageUserRelaEntity userRela;
    public long timestamp;
    public MessageSendUserEntity sendUser;
    public OtherUserSetting otherUserSetting;

    public class OtherUserSetting implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public int msgUnknown;
    }
}

/*
 * Data holder for one public message entry that pairs a message with its sender. The message
 * reuses the link type nested in MessageNotifyMsgEntity instead of defining its own.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessagePublicEntity implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;
    public Message message;
    public MessageSendUserEntity sendUser;

    public class Message implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public String content;
        public List<MessageNotifyMsgEntity.Links> linkList;
        public String title;
        public int type;
        public int id;
        public long sendDate;
    }

}

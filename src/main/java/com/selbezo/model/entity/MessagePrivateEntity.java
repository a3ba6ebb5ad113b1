/*
 * Data holder for one private message entry, pairing the message's content, type, id and send date
 * with its sender.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessagePrivateEntity implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;
    public PrivateMessage message;
    public MessageSendUserEntity sendUser;

    /**
     * Inner class, so an instance needs an enclosing MessagePrivateEntity.
     */
    public class PrivateMessage implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public String content;
        public int type;
        public int id;
        public long sendDate;
    }

}

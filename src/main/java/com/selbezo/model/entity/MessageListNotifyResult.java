/*
 * Models a notification list response: a timestamp and a list of items, each pairing a
 * notification message with the user who sent it.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageListNotifyResult implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;

    public long timestamp;
    public List<MessageNotifyItems> items;

    public  class MessageNotifyItems implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public MessageNotifyMsgEntity message;
        public MessageSendUserEntity sendUser;
    }


}

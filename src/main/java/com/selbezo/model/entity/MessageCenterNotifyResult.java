/*
 * Models a notification summary response: a timestamp plus an index with a count and the latest
 * message and its sender. The nested classes are non-static, so each instance refers to an outer
 * result; MessageCenterSystemReplyResult reuses NotifyLatestMessage.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessageCenterNotifyResult implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;

    public long timestamp;

    public MessageNotifyIndex index;

    public  class MessageNotifyIndex implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public NotifyLatestMessage latestMessage;
        public int counts;
    }
    public  class NotifyLatestMessage implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public MessageNotifyMsgEntity message;
        public MessageSendUserEntity sendUser;
    }



}

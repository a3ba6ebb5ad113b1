/*
 * Models a system reply summary: a timestamp and an index with a count and a latest message typed
 * as MessageCenterNotifyResult.NotifyLatestMessage, so both results share that shape.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessageCenterSystemReplyResult implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;

    public long timestamp;
    public MessageReplyIndex index;

    public  class MessageReplyIndex implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public int counts;
        public MessageCenterNotifyResult.NotifyLatestMessage latestMessage;
    }



}

/*
 * Models a private message summary response: a timestamp and a list of index entries, each pairing
 * a count with the latest private message and a user relation record.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageCenterPrivateResult implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;

    public long timestamp;
    public List<MessagePrivateIndex> index;

    public  class MessagePrivateIndex implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public int counts;
        public MessagePrivateEntity latestMessage;
        public MessageUserRelaEntity userRela;
    }

}

/*
 * Plain data holder for a list of reply messages, where each item pairs a reply message with its
 * sender, plus a timestamp. Both nested types are inner, not static, classes, so creating one
 * needs an enclosing MessageListReplyResult instance.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageListReplyResult implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;
    public List<MessageReplyItems> items;
    public long timestamp;

    public class MessageReplyItems implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public MessageReply message;
        public MessageSendUserEntity sendUser;
    }

    public class MessageReply implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public String content;
        public int ext;
        public String ext2;
        public int floorCount;

        public int commentSubjectType;

        public long objectId;
        public int subType;
        public int type;
        public String context;
        public int id;
        public long sendDate;

        /**
         * Kept apart from objectId, subType and type above, and nothing here relates one group to
         * the other.
         */
        public long contextObjectId;
        public int contextObjectType;
        public int contextObjectSubType;
    }

}

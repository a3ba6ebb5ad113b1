/*
 * Serializable holder for a push message: display type, random_min, message id and a Body with
 * text, title and a custom string. Custom holds sender and receiver ids, nickname, title, message
 * id and send date. Both nested classes are inner classes, so each instance needs an enclosing
 * ResultPush.
 */
package com.duowan.groundhog.mctools.activity.message;

import java.io.Serializable;

public class ResultPush implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;

    public String display_type;

    public int random_min;

    public String msg_id;

    public Body body;

    public class Body implements Serializable {
        private static final long serialVersionUID = -2807340107620980788L;

        public String text;

        public String title;

        public String custom;

    }

    public class Custom implements Serializable {
        private static final long serialVersionUID = -2807340107620980788L;

        public int type;

        public int subType;

        public long sendUserId;

        public long receiveUserId;

        public String sendUserNickName;

        public String title;

        public int mcMsgId;

        public long sendDate;
    }
}

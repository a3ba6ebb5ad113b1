/*
 * Data holder for a notify message with a title, body, cover image, type, id and send date, plus a
 * list of links that each carry a title, text and URL.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageNotifyMsgEntity implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;
    public String content;
    public List<Links> linkList;
    public String title;
    public String coverImage;//封面
    public int type;
    public int id;
    public long sendDate;

    public class Links implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public String title;
        public String text;
        public String url;
    }
}

/*
 * Models a response carrying two reload interval values, tabForMe and privateMsgUI, nested under
 * msg and reloadIntervalTime. Both are primitive longs and read 0 until assigned.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessageIntervalEntity implements Serializable {
    private static final long serialVersionUID = -2807340107620980788L;
    public Msg msg;

    public  class Msg implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public IntervalTime reloadIntervalTime;
    }

    public  class IntervalTime implements Serializable{
        private static final long serialVersionUID = -6346819680170638922L;
        public long tabForMe;
        public long privateMsgUI;

    }

}

/*
 * Pairs one PersonalWorksSummary, held in object, with a nested MsgInfo describing the message
 * around it.
 */
package com.selbezo.model.entity.resource;

import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.personalworkspace.PersonalWorksSummary;
import com.selbezo.model.entity.workshop.WorkshopInfo;
import java.io.Serializable;

public class ResourceGroup implements Serializable {
    public MsgInfo msgInfo;
    public PersonalWorksSummary object;

    /**
     * Holds the title and createTime together with a WorkshopInfo in apiStudioSimple and a
     * UserInfo in userSimple.
     */
    public static class MsgInfo implements Serializable {
        public WorkshopInfo apiStudioSimple;
        public long createTime;
        public String title;
        public UserInfo userSimple;
    }
}

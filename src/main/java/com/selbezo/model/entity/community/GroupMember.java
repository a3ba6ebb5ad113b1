/*
 * Sorts UserInfo entries into three separate lists named activity, manager and master.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;
import java.util.List;

public class GroupMember implements Serializable {
    public List<UserInfo> activity;
    public List<UserInfo> manager;
    public List<UserInfo> master;
}

/*
 * Data holder for a forum board: its identity, timestamps, description, counters, icon, rules,
 * type ids, post types, membership state and manager groups. Each manager group pairs a role with
 * its list of users. The class has only fields and no methods.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;

public class Forum implements Serializable {
    private static final long serialVersionUID = 955005983635905372L;
    public long id;
    public String name;
    public long createTime;
    public long updatedTime;
    public String brief;
    public int orderNum;
    public int tieCounts;
    public int dailyTieCounts;
    public int replyCounts;
    public int memberCounts;
    public String iconUrl;
    public String tiebaManagerRule;
    /**
     * Boxed Integer, so it can be null, while typeId is a primitive that defaults to 0.
     */
    public Integer subTypeId;
    public int typeId;
    public List<PostType> tieTypes;// 帖子类型列表
    public String memberName;
    public Integer member;// 0未加入 1已加入
    public String subjectName;
    public String borderImage;// 版块边框图
    public List<RoleUserList> apiTiebaRoleUserList;

    /**
     * 管理员列表
     */
    public class RoleUserList implements Serializable {
        private static final long serialVersionUID = 955005985635905372L;
        public List<UserInfo> userList;
        public ForumManagerRole managerRole;
    }
}

/*
 * Compact user profile for display, with ids, nickname, avatar, badges, authentication data,
 * signature, permission codes, grade and VIP icon kept as public fields.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class UserMiniInfo implements Serializable {

	private static final long serialVersionUID = 4342449443834569251L;
	public long userId;
	public long selbezoId;           //包拷猫id
	public String nickName;        //昵称
	public String avatarUrl;       //头像
	public String huizhang;
	public String authTypeName;
	public String authTypeImgUrl;
	public int userAuthStatus;
	public String signature;
    public String permItemCodeStr;
    public GradeScore gradeScore;//用户等级对象
    public boolean authed;//是否认证
    public String vipIconUrl;//芒果图标
	
	/**
	 * Inner class holding the user's grade. It repeats userId, and nothing here checks that it
	 * matches the outer userId.
	 */
	public class GradeScore implements Serializable
    {
	    private static final long serialVersionUID = -6346819680152638922L;
	    public long userId;
	    public int grade;// 等级
	    public long score;// 获得积分数
	    public String icon;// 等级图标地址
    }
}

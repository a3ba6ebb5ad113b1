/*
 * Describes one user with profile text, avatar, grade and its score, medals, workshop, auth status
 * and ids. The private fields authed, birthday, createTime, sex, signature, userAuth and yy can be
 * read only through their getters. avatarUrl, nickName and userId are public and also have
 * getters, so either form of access returns the same value.
 */
package com.selbezo.model.entity.loginentity;

import com.selbezo.model.entity.workshop.WorkshopInfo;
import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable {
    public WorkshopInfo apiStudio;
    public String authTypeImgUrl;
    private boolean authed;
    public String avatarUrl;
    private long birthday;
    private long createTime;
    public String grade;
    public GradeScore gradeScore;
    public String huizhang;
    public List<Medal> medals;
    public String nickName;
    public String permItemCodeStr;
    public String school;
    /**
     * selbezoId is a separate id from userId, and only userId has a getter.
     */
    public long selbezoId;
    private int sex;
    private String signature;
    private String userAuth;
    /**
     * A public int that sits apart from the private userAuth string returned by getUserAuth.
     */
    public int userAuthStatus;
    public long userId;
    private String yy;

    public boolean isAuthed() {
        return authed;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getBirthday() {
        return birthday;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getNickName() {
        return nickName;
    }

    public int getSex() {
        return sex;
    }

    public String getSignature() {
        return signature;
    }

    public String getUserAuth() {
        return userAuth;
    }

    public long getUserId() {
        return userId;
    }

    public String getYy() {
        return yy;
    }

    /**
     * Holds the icon and numeric score of the user's grade, kept in gradeScore beside the grade
     * name string.
     */
    public static class GradeScore implements Serializable {
        public String icon;
        public int score;
    }
}

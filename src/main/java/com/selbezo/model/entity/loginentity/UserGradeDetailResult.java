/*
 * Pairs a user's UserInfo with the name, icon and score of the next grade.
 */
package com.selbezo.model.entity.loginentity;

import java.io.Serializable;

public class UserGradeDetailResult implements Serializable {
    public String nextGrade;
    public String nextGradeIcon;
    public int nextGradeScore;
    public UserInfo user;
}

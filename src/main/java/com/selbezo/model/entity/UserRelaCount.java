/*
 * Public counts of fans and follows, plus perwCount, tieSubjectCount and a long lastAttendedTime.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class UserRelaCount implements Serializable {
    public int fansCount;
    public int followsCount;
    public long lastAttendedTime;
    public int perwCount;
    public int tieSubjectCount;
}

/*
 * Public ints attend, attended and black, with a long attendedTime.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class UserRelative implements Serializable {
    public int attend;
    public int attended;
    public long attendedTime;
    public int black;
}

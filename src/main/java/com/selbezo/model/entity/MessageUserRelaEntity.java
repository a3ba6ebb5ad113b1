/*
 * Two public ints, attend and black, with no behaviour.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class MessageUserRelaEntity implements Serializable {
    public int attend;
    public int black;
}

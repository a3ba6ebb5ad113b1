/*
 * Holds three counts.
 */
package com.selbezo.model.result;

import java.io.Serializable;

public class CommentLikeNumResult implements Serializable {
    /**
     * An Integer, so it can be null, while light and pv are ints that default to 0.
     */
    private Integer comment;
    private int light;
    private int pv;

    public Integer getComment() {
        return comment;
    }

    public int getLight() {
        return light;
    }

    public int getPv() {
        return pv;
    }
}

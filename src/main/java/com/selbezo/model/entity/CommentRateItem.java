/*
 * Serializable, read-only rating summary: a count, a float score, and five int fields named
 * percent2 through percent10 in steps of two, each returned by its own getter. Values come back
 * exactly as stored; no method here computes or checks them.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class CommentRateItem implements Serializable {
    private int percent10;
    private int percent2;
    private int percent4;
    private int percent6;
    private int percent8;
    private int ratingCount;
    private float ratingScore;

    public int getPercent10() {
        return percent10;
    }

    public int getPercent2() {
        return percent2;
    }

    public int getPercent4() {
        return percent4;
    }

    public int getPercent6() {
        return percent6;
    }

    public int getPercent8() {
        return percent8;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public float getRatingScore() {
        return ratingScore;
    }
}

/*
 * Holds a single int totalCount.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class VideoPvInfo implements Serializable {
    public int totalCount;
}

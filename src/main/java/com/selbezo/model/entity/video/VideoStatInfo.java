/*
 * Holds three long counters: lightCounts, pvCounts and commentCounts.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class VideoStatInfo implements Serializable {
    public long lightCounts;
    public long pvCounts;
    public long commentCounts;
}

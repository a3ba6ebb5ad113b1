/*
 * Pairs one VideoGroupInfo with its list of VideoGroupItemInfo entries.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;
import java.util.List;

public class GatherGroupedVideo implements Serializable {
    public VideoGroupInfo group;
    public List<VideoGroupItemInfo> items;
}

/*
 * Describes one video group by id, name, cover, an int videoCounts, and long commentCounts and
 * pvCounts.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class VideoGroupInfo implements Serializable {
    public long commentCounts;
    public String coverImage;
    public int id;
    public String name;
    public long pvCounts;
    public int videoCounts;
}

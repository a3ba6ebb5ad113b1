/*
 * Records one played video as an ORMLite row whose key the caller supplies.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A video the user played, keyed by the video's id.
 */
@DatabaseTable(tableName = "tb_video_play_record")
public class VideoPlayRecord implements Serializable {
    /**
     * Marked id = true rather than generatedId, so the caller must set it before storing, and
     * there is one row per id.
     */
    @DatabaseField(id = true)
    public Long id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String coverImage;
    @DatabaseField
    public String introduction;
    @DatabaseField
    public int totalCount;
    @DatabaseField
    public long publishTime;
    @DatabaseField
    public long createTime;
    @DatabaseField
    public long updateTime;
    @DatabaseField
    public long viewTime;
}

/*
 * Describes one video article with its ids, title, introduction, cover, author name, studio URL,
 * times, comment count, and the int typeId, topicFlag and videoFlag. statPv wraps totalCount in
 * its own object, so it stays null whenever it is not set.
 */
package com.selbezo.model.entity.video;

import java.io.Serializable;

public class VideoSimpleInfo implements Serializable {
    public String authorName;
    public long commentCounts;
    public long contributeUserId;
    public String coverImage;
    public long createTime;
    public long id;
    public String introduction;
    public long publishTime;
    public VideoPvInfo statPv;
    public String title;
    public int topicFlag;
    public int typeId;
    public long updateTime;
    public String userStudioUrl;
    public int videoFlag;
}

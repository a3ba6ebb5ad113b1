/*
 * Describes one post with its title, content, images, author, forum, post type and linked topics,
 * along with times and counters. Flags such as best, hotest, topest, lockStatus, forbid and
 * recommend are plain ints, so an unset one reads as 0. The boxed pvCounts and replyCounts can be
 * null, while lightCounts and the other int fields default to 0.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;
import java.util.List;

public class Post implements Serializable {
    public int best;
    public String blankContent;
    public String content;
    public long createTime;
    public int forbid;
    public int hotest;
    public long id;
    public int image;
    public List<ImageUrl> imageList;
    public long lastReplyTime;
    public int lightCounts;
    public int lockStatus;
    public String parsedContent;
    public long publishTime;
    public Integer pvCounts;
    public int recommend;
    public int referenceResourceFlag;
    public Integer replyCounts;
    public PostType tieType;
    public Forum tieba;
    public String title;
    public int topest;
    public List<MTopic> topics;
    public UserInfo user;
}

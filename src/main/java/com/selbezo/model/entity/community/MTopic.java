/*
 * Describes one topic with its ids, title, introduction, cover, author name and poster's UserInfo.
 * The boxed comment, pv and total counts may be null, unlike the primitive ids.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;

public class MTopic implements Serializable {
    public String authorName;
    public Long comment;
    public String coverImage;
    public long id;
    public String introduction;
    public Long pv;
    public long tiebaId;
    public String title;
    public Integer total;
    public UserInfo userSimple;
}

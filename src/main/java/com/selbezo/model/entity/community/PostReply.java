/*
 * Describes one reply with its content, images, author, floor position and status, along with the
 * post it belongs to through tieId, tieTitle and tieReplyCounts. beComment holds another PostReply
 * and beUser a UserInfo, so replies can form a chain through beComment.
 */
package com.selbezo.model.entity.community;

import com.selbezo.model.entity.ImageUrl;
import com.selbezo.model.entity.loginentity.UserInfo;
import java.io.Serializable;
import java.util.List;

public class PostReply implements Serializable {
    public PostReply beComment;
    public UserInfo beUser;
    public long commentId;
    public String content;
    public int floorCount;
    public int forbid;
    public List<ImageUrl> imageList;
    public int index;
    public String parsedContent;
    public long publishTime;
    public int status;
    public long tieId;
    public int tieReplyCounts;
    public String tieTitle;
    public Forum tieba;
    public UserInfo user;
}

/*
 * Bundles one Post with its list of PostReply entries and an int isStore flag.
 */
package com.selbezo.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class PostDetail implements Serializable {
    public int isStore;
    public Post tie;
    public List<PostReply> tieComments;
}

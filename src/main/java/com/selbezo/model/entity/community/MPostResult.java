package com.selbezo.model.entity.community;

import java.io.Serializable;
import java.util.List;

/**
 * A page of a topic's posts, with the topic itself (its header: host, brief, counts).
 */
public class MPostResult implements Serializable {
    public MTopic topic;
    public List<Post> items;
}

package com.duowan.groundhog.mctools.activity.community;

import com.selbezo.model.entity.community.Post;

import java.util.HashSet;
import java.util.Set;

/**
 * The posts opened in this run of the app. The post lists draw the title and brief of a marked
 * post in their read colours.
 */
public class ReadPostManager {

    private static ReadPostManager instance;

    private final Set<Long> readPostIds = new HashSet<Long>();

    public static synchronized ReadPostManager getInstance() {
        if (instance == null) {
            instance = new ReadPostManager();
        }
        return instance;
    }

    public synchronized void markRead(Post post) {
        if (post != null) {
            readPostIds.add(post.id);
        }
    }

    public synchronized boolean isRead(Post post) {
        return post != null && readPostIds.contains(post.id);
    }
}

/*
 * Bundles three public lists: McOnlineServerTagEntity tags, McOnlineServerFriendEntity games and
 * McOnlineServerEntity servers.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McOnlineServerEntityRespone implements Serializable {
    public List<McOnlineServerTagEntity> data;
    public List<McOnlineServerFriendEntity> games;
    public List<McOnlineServerEntity> servers;
}

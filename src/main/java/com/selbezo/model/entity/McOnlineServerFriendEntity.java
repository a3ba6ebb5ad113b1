/*
 * Describes one game through its name, creator name and icon, current and maximum player counts,
 * mode, version text and map size.
 */
package com.selbezo.model.entity;

import java.io.Serializable;

public class McOnlineServerFriendEntity implements Serializable {
    public String creatorIcon;
    public String creatorName;
    public int curPlayers;
    public String gameMode;
    public String gameVerNoV;
    public String mapSize;
    public int maxPlayers;
    public String name;
}

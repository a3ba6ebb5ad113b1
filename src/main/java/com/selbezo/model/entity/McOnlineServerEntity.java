package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class McOnlineServerEntity implements Serializable {
    public long id;
    public String name;
    public String icon;
    /** players on the server now */
    public int players;
    /** the players' rating, 0 to 5 */
    public float rate;
    /** the ids of the server's game types (McOnlineServerTagEntity) */
    public List<Integer> tags;
    /** the game version the server runs */
    public String version;
}

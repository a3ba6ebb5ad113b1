/*
 * Stores a named location for a world as an ORMLite row, with the position kept as a single
 * string.
 */
package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A location the player saved in a world.
 */
@DatabaseTable(tableName = "tb_player_location")
public class PlayerLocation implements Serializable {
    /**
     * Generated on insert; null before the row is stored.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * This class gives it a setter but no getter.
     */
    @DatabaseField
    private String worldName;
    @DatabaseField
    private String localtionName;
    /**
     * One opaque string; this class neither parses nor checks its format.
     */
    @DatabaseField
    private String location;
    /**
     * Kept under the field name creatTime, spelled as it stands, which ORMLite also uses as the
     * column name by default.
     */
    @DatabaseField
    private long creatTime;

    public Integer getId() {
        return id;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    public String getLocaltionName() {
        return localtionName;
    }

    public void setLocaltionName(String localtionName) {
        this.localtionName = localtionName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }
}

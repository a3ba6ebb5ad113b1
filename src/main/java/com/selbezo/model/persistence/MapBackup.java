package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A map backup row. type 1: a backup the user made (icon named by createTime); type 0: the
 * automatic backup of a map folder (one per folder); type 2: only holds the folder's autoTime.
 */
@DatabaseTable(tableName = "tb_map_backup")
public class MapBackup implements Serializable {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String mapName;
    @DatabaseField
    public String mapFolder;
    @DatabaseField
    public String size;
    @DatabaseField
    public long createTime;
    @DatabaseField
    public long autoTime;
    @DatabaseField
    public int type;
}

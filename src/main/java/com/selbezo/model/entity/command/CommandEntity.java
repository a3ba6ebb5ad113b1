/*
 * Maps each instance to one row of tb_command through OrmLite annotations, storing every field
 * except id as a plain column.
 */
package com.selbezo.model.entity.command;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A game command: the built-in ones come from the command xml, the custom ones are stored.
 */
@DatabaseTable(tableName = "tb_command")
public class CommandEntity implements Serializable {
    /**
     * OrmLite fills id from the database when the row is created, so a new instance keeps 0 here
     * until then, and an update or delete by id needs the filled value.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String command;
    @DatabaseField
    public String desc;
    @DatabaseField
    public String type;
    @DatabaseField
    public String time;
    @DatabaseField
    public String defalutValue;

    /**
     * OrmLite uses this no-argument constructor to build instances from rows it reads back.
     */
    public CommandEntity() {
    }

    public CommandEntity(String name, String command, String desc, String type, String time, String defalutValue) {
        this.name = name;
        this.command = command;
        this.desc = desc;
        this.type = type;
        this.time = time;
        this.defalutValue = defalutValue;
    }
}

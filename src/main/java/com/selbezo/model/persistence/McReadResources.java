package com.selbezo.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A name the user has read or selected, kept per kind (type, one of ResourceReadType's codes).
 */
@DatabaseTable(tableName = "tb_read_resources")
public class McReadResources implements Serializable {

    /**
     * The kinds of read records, stored in the type column by their code.
     */
    public enum ResourceReadType {
        map(1), skin(2), script(3), review(4), caricature(5);

        private final int code;

        ResourceReadType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 0 until the row is stored, so saveOrUpdate can ask whether the id is in the table.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int type;
    @DatabaseField
    private long createTime;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}

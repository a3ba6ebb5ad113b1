/*
 * Keeps one shared, in-memory string of the map titles the user has opened, backed by stored
 * read-resource rows of the map type. getRecords loads that string from the DAO the first time it
 * is blank. saveRecord writes a new row and then appends the title to the cached string. Both
 * methods create the DAO from the application context on first use.
 */
package com.duowan.groundhog.mctools.activity.map.resource;

import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.persistence.McReadResourcesDao;
import com.selbezo.util.StringUtil;

public class MapReadHistory {

    /**
     * Cached history text; appendRecord adds each title followed by a semicolon.
     */
    private String records;

    private McReadResourcesDao dao;

    public static MapReadHistory instance = new MapReadHistory();


    public static MapReadHistory getInstance() {
        return instance;
    }

    public void appendRecord(String record) {
        records = records + record + ";";
    }

    public String getRecords() {
        if (dao == null) {
            dao = new McReadResourcesDao(MyApplication.getInstance());
        }
        // The cache is read from storage only while blank; after that, new titles reach it only
        // through appendRecord.
        if (StringUtil.isBlank(records)) {
            records = dao.joinNamesByType(McReadResources.ResourceReadType.map.getCode());
        }
        return records;
    }

    public void saveRecord(String title) {
        if (dao == null) {
            dao = new McReadResourcesDao(MyApplication.getInstance());
        }
        McReadResources readResource = new McReadResources();
        readResource.setName(title);
        readResource.setCreateTime(System.currentTimeMillis());
        readResource.setType(McReadResources.ResourceReadType.map.getCode());
        dao.save(readResource);
        // The row is saved before the cache is updated, so both hold the new title once this
        // returns.
        appendRecord(title);
    }
}

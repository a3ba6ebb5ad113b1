package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.persistence.JsItem;

import java.sql.SQLException;
import java.util.List;

/**
 * ORMLite access for the plug-in scripts (JsItem rows, generated Integer ids).
 */
public class JsItemDao {
    private Context context;
    private Dao<JsItem, Integer> dao;

    public JsItemDao(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getHelper(context).getDao(JsItem.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always adds a row; createTime and updateTime get the current time.
     */
    public boolean insert(JsItem item) {
        try {
            long t = System.currentTimeMillis();
            item.setCreateTime(t);
            item.setUpdateTime(t);
            dao.create(item);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A script without an id is inserted; one with an id is updated and gets a new updateTime.
     */
    public boolean save(JsItem item) {
        if (item.getId() == null) {
            return insert(item);
        }
        try {
            item.setUpdateTime(System.currentTimeMillis());
            dao.update(item);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first script stored with this full path, or null.
     */
    public JsItem findByPath(String path) {
        try {
            return dao.queryBuilder().where().eq("fullName", path).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<JsItem> getAll() {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The scripts added from the device (isLocal), newest first; forum scripts are left out.
     */
    public List<JsItem> getLocalJsItems() {
        try {
            return dao.queryBuilder().orderBy("createTime", false).where().eq("isLocal", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}

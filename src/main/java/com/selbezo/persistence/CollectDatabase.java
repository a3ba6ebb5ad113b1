package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.persistence.ItemCollect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The float window's item collection (ItemCollect rows, generated Integer ids).
 */
public class CollectDatabase {
    private Context context;
    private Dao<ItemCollect, Integer> dao;

    public CollectDatabase(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getHelper(context).getDao(ItemCollect.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the item; it gets its id.
     */
    public void addCollect(ItemCollect item) {
        try {
            dao.create(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void saveItemCollect(ItemCollect item) {
        addCollect(item);
    }

    /**
     * The collected items in the order they were added; an empty list when the query fails.
     */
    public List<ItemCollect> loadCollects() {
        try {
            return dao.queryBuilder().orderBy("createTime", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<ItemCollect>();
    }

    public void removeCollects(Set<Integer> ids) {
        try {
            dao.deleteIds(ids);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Wraps the ORMLite DAO that DatabaseHelper hands out for CommandEntity rows with Integer keys.
 * insert adds a row, queryAll reads every row by ascending id, and delete removes one row by its
 * id. Each SQLException is printed and swallowed, so callers never see an error; only queryAll
 * reports failure, by returning null instead of a list.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.entity.command.CommandEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * ORMLite access for the user's own game commands.
 */
public class CommandDao {
    private Context context;
    private Dao<CommandEntity, Integer> dao;

    public CommandDao(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getHelper(context).getDao(CommandEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insert(CommandEntity entity) {
        try {
            dao.create(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * All stored commands in the order they were added; null when the query fails.
     */
    public List<CommandEntity> queryAll() {
        try {
            return dao.queryBuilder().orderBy("id", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void delete(int id) {
        try {
            // An id with no matching row deletes nothing and is not an error.
            dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

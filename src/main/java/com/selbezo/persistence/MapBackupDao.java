/*
 * Keeps map backup records and a per-folder automatic backup setting in one ORMLite table, told
 * apart by the type column. Rows of type 2 hold only the autoTime setting and are kept at one per
 * folder by saveAutoTime, which getAutoTime reads back. findAutoBackups lists the type 1 rows of a
 * folder, saveAutoBackup maintains a single type 0 row per folder, and findNotAutoBackups returns
 * everything except the type 2 setting rows. Errors are printed and reported as null, false, 0 or
 * an empty list.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selbezo.model.persistence.MapBackup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MapBackupDao {
    private Context context;
    private Dao<MapBackup, Integer> dao;

    public MapBackupDao(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getHelper(context).getDao(MapBackup.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<MapBackup> findNotAutoBackups() {
        try {
            QueryBuilder<MapBackup, Integer> qb = dao.queryBuilder();
            qb.orderBy("createTime", false);
            // Only the type 2 setting rows are excluded, so types 0, 1 and any others are listed,
            // newest first.
            qb.where().ne("type", 2);
            return qb.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<MapBackup> findAutoBackups(String mapFolder) {
        try {
            QueryBuilder<MapBackup, Integer> qb = dao.queryBuilder();
            // Ascending order puts the oldest automatic backup of the folder first.
            qb.orderBy("createTime", true);

            Where<MapBackup, Integer> where = qb.where();
            where.eq("mapFolder", mapFolder).and().eq("type", 1);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Unlike findNotAutoBackups, a failed query yields an empty list, not null.
        return new ArrayList<MapBackup>();
    }

    public boolean deleteById(int id) {
        try {
            int rows = dao.deleteById(id);
            // Zero deleted rows, as for an unknown id, still returns true.
            if (rows <= -1)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean save(MapBackup mapBackup) {
        try {
            // createIfNotExists leaves a row whose id already exists unchanged and still reports
            // true.
            dao.createIfNotExists(mapBackup);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveAutoTime(String mapFolder, long autoTime) {

        try {
            MapBackup mapBackup = dao.queryBuilder().where().eq("mapFolder", mapFolder).and().eq("type", 2).queryForFirst();
            // If this folder has no setting row yet, one is created with type 2; otherwise only
            // its autoTime is overwritten.
            if (null == mapBackup) {
                mapBackup = new MapBackup();
                mapBackup.type = 2;
                mapBackup.autoTime = autoTime;
                mapBackup.mapFolder = mapFolder;
                dao.create(mapBackup);
            } else {
                mapBackup.autoTime = autoTime;
                dao.update(mapBackup);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean saveAutoBackup(String mapFolder, String mapName, String size, long createTime) {
        try {
            MapBackup mapBackup = dao.queryBuilder().where().eq("mapFolder", mapFolder).and().eq("type", 0).queryForFirst();
            // The first backup for a folder creates a row with the fixed name literal, and later
            // calls update only createTime and size, keeping name, mapName and mapFolder as first
            // stored.
            if (null == mapBackup) {
                mapBackup = new MapBackup();
                mapBackup.name = "自动";
                mapBackup.mapName = mapName;
                mapBackup.size = size;
                mapBackup.createTime = createTime;
                mapBackup.mapFolder = mapFolder;
                dao.create(mapBackup);
            } else {
                mapBackup.createTime = createTime;
                mapBackup.size = size;
                dao.update(mapBackup);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public long getAutoTime(String mapFolder) {
        try {
            MapBackup mapBackup = dao.queryBuilder().where().eq("mapFolder", mapFolder).and().eq("type", 2).queryForFirst();
            // The method returns 0 both when the folder has no setting row and when the query
            // fails, so callers cannot tell either case apart from a stored 0.
            if (mapBackup != null) {
                return mapBackup.autoTime;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

}

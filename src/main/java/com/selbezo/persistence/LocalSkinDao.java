package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.selbezo.model.persistence.LocalSkin;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * ORMLite access for the skins imported from the device (LocalSkin rows, generated Long ids).
 */
public class LocalSkinDao {
    private Context context;
    private Dao<LocalSkin, Long> dao;

    public LocalSkinDao(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getHelper(context).getDao(LocalSkin.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A skin without an id is inserted with both times stamped; one with an id is updated and
     * keeps its createTime.
     */
    public boolean save(LocalSkin skin) {
        try {
            long t = System.currentTimeMillis();
            skin.setUpdateTime(t);
            if (skin.getId() == null) {
                skin.setCreateTime(t);
                dao.create(skin);
            } else {
                dao.update(skin);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The first skin with this name, or null.
     */
    public LocalSkin findByName(String name) {
        try {
            return dao.queryBuilder().where().eq("name", name).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All imported skins, newest first; null when the query fails.
     */
    public List<LocalSkin> listAll() {
        try {
            return dao.queryBuilder().orderBy("createTime", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<LocalSkin> getLocalSkins() {
        return listAll();
    }

    /**
     * Sets the sex column of one skin; the number of rows changed, -1 on failure.
     */
    public int updateSex(Long id, String sex) {
        try {
            UpdateBuilder<LocalSkin, Long> builder = dao.updateBuilder();
            builder.where().eq("id", id);
            builder.updateColumnValue("sex", sex);
            return builder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean deleteByIds(Collection<Long> ids) {
        try {
            return dao.deleteIds(ids) > -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.selbezo.model.persistence.AddonItem;

import java.sql.SQLException;
import java.util.List;

/**
 * ORMLite access for the installed add-ons, keyed by the add-on's id. Failures are printed and
 * answered with null or nothing, like the other DAOs.
 */
public class AddonItemDao {
    private Context context;
    private Dao<AddonItem, Long> dao;

    public AddonItemDao(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getHelper(context).getDao(AddonItem.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the add-on or replaces the row with its id, stamping the time it was stored.
     */
    public void save(AddonItem addon) {
        try {
            addon.setDatabaseTime(System.currentTimeMillis());
            dao.createOrUpdate(addon);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public AddonItem findById(Long id) {
        try {
            return dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first add-on with this name, or null.
     */
    public AddonItem findByName(String name) {
        try {
            return dao.queryBuilder().where().eq("name", name).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first add-on installed from the pack with this id and version, or null.
     */
    public AddonItem findByPackIdAndVersion(String packId, String packVersion) {
        try {
            return dao.queryBuilder().where().eq("addonPackId", packId).and()
                    .eq("addonPackVersion", packVersion).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteList(List<AddonItem> addons) {
        try {
            dao.delete(addons);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        try {
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Reads and writes LocalTexture rows through an ORMLite Dao keyed by Long ids, obtained once in
 * the constructor from the shared database helper. Lookups go by name, by a fixed remark value, or
 * over the whole table, and save stamps the create and update times itself, so callers never set
 * them. Every database error is printed and turned into null, false or a no-op rather than thrown.
 */
package com.selbezo.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.LocalTexture;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class LocalTextureDao {
    private Dao<LocalTexture, Long> dao;
    private Context context;

    public LocalTextureDao(Context context) {
        this.context = context;
        // If getting the Dao fails, the stack trace is printed, construction still completes and
        // dao stays null.
        try {
            dao = DatabaseHelper.getHelper(context).getDao(LocalTexture.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public LocalTexture findByName(String name) {
        // A null or empty name returns null without touching the database.
        if (name != null && !name.isEmpty()) {
            try {
                List<LocalTexture> list = dao.queryBuilder().where().eq("name", name).query();
                // When several rows share the name only the first is returned; no match gives
                // null.
                if (list != null && list.size() > 0)
                    return list.get(0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<LocalTexture> findAllNewestFirst() {
        try {
            QueryBuilder<LocalTexture, Long> qb = dao.queryBuilder();
            // Passing false sorts descending, so the most recently created texture comes first.
            qb.orderBy("createTime", false);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteAll(List<LocalTexture> textures) {
        // A null list is ignored, and any exception from the delete is printed and swallowed.
        if (textures != null) {
            try {
                dao.delete(textures);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean save(LocalTexture localTexture) {
        if (localTexture == null)
            return false;
        try {
            long t = System.currentTimeMillis();
            // A null id marks an unsaved row, so both times get the same millisecond value; an
            // existing row keeps its createTime and only updateTime moves.
            if (localTexture.getId() == null) {
                localTexture.setCreateTime(t);
                localTexture.setUpdateTime(t);
                dao.create(localTexture);
            } else {
                localTexture.setUpdateTime(t);
                dao.update(localTexture);
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteByIds(Collection<Long> localeTextures) {
        try {
            int rows = dao.deleteIds(localeTextures);
            // deleteIds returns the number of deleted rows, so zero matches still count as
            // success.
            if (rows <= -1)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public List<LocalTexture> findTextures() {
        try {
            QueryBuilder<LocalTexture, Long> qb = dao.queryBuilder();
            // Matches rows whose remark is the texture type code followed by ",0.15"; for example,
            // a code T gives "T,0.15".
            Where<LocalTexture, Long> where= qb.where();
            where.eq("remark", McResourceBaseTypeEnums.Texture.getCode()+",0.15");
            return dao.query(qb.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<LocalTexture> findAll() {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}

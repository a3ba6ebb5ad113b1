/*
 * Opens the app's single SQLite database through ORMLite and builds its schema from the TABLES
 * array. getHelper creates the helper lazily under the class lock, so every DAO in the package
 * shares one instance until close clears it. onCreate and onUpgrade both run createTables, which
 * creates only the tables still missing. An upgrade therefore adds new tables but never alters the
 * columns of a table that already exists.
 */
package com.selbezo.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selbezo.model.entity.command.CommandEntity;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.ItemCollect;
import com.selbezo.model.persistence.JsItem;
import com.selbezo.model.persistence.LocalSkin;
import com.selbezo.model.persistence.LocalTexture;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.model.persistence.McReadResources;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.MessageCenterList;
import com.selbezo.model.persistence.MessageOfficialList;
import com.selbezo.model.persistence.MessagePrivateList;
import com.selbezo.model.persistence.MessageReplyList;
import com.selbezo.model.persistence.MessageSystemList;
import com.selbezo.model.persistence.MessageUpdateTimeCounts;
import com.selbezo.model.persistence.PlayerLocation;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.model.persistence.VideoPlayRecord;

import java.sql.SQLException;

/**
 * The app's local database. It holds one table for each class the DAOs of this package keep, and
 * hands out their ORMLite DAOs (getDao). One helper serves the whole process.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "mctools.db";
    /**
     * Raising this number makes the open helper call onUpgrade on devices still at version 1,
     * which creates any class newly added to TABLES.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every entity class a DAO passes to getDao must appear here, or its table is never created
     * and queries on it fail; tables are created in this order.
     */
    private static final Class<?>[] TABLES = {
            McResources.class, TBReview.class, LocalTexture.class, LocalSkin.class, JsItem.class,
            AddonItem.class, MapBackup.class, McReadResources.class, PlayerLocation.class,
            MessageCenterList.class, MessageOfficialList.class, MessagePrivateList.class,
            MessageReplyList.class, MessageSystemList.class, MessageUpdateTimeCounts.class,
            VideoDownLoadItem.class, VideoPlayRecord.class, ItemCollect.class, CommandEntity.class
    };

    private static DatabaseHelper helper;

    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            // Keeping the application context means the static helper never holds on to the
            // Activity that asked first.
            helper = new DatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    /**
     * Tables that a later version adds are created; the rows already stored stay.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    private void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate and onUpgrade cannot throw SQLException, so the failure is rethrown
            // unchecked and opening the database stops there; tables created before the failing
            // one remain.
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the database; the next getHelper opens it again.
     */
    @Override
    public void close() {
        super.close();
        synchronized (DatabaseHelper.class) {
            // Only the current instance is cleared, so closing an older helper leaves a newer one
            // from getHelper in place.
            if (helper == this) {
                helper = null;
            }
        }
    }
}

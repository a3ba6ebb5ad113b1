/*
 * Keeps log entries in a SQLite table so they outlast the process until an upload removes them.
 * insert adds a row with attempts 0, and queryAll reads every row oldest first. delete and
 * increaseAttemptTimes work on one row by its id. All four are synchronized on this instance, so
 * calls from different threads run one at a time.
 */
package com.yy.udbauth.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The log entries not yet uploaded, with how often their upload was tried. */
public class DBLogManager extends SQLiteOpenHelper {
    public static class DataInfo {
        public long id;
        public String data;
        public int attempts;
    }

    public DBLogManager(Context context) {
        // Uses database file "udbauth_log.db" at schema version 1. onUpgrade does nothing, so a
        // version change here would leave the table as it is.
        super(context, "udbauth_log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after a delete, so an id read by queryAll
        // never comes to mean a different entry later.
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, attempts INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insert(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().insert("log", null, values);
    }

    public synchronized List<DataInfo> queryAll() {
        List<DataInfo> list = new ArrayList<>();
        // Ordered by id, which is insertion order given AUTOINCREMENT.
        Cursor c = getReadableDatabase().query("log", new String[] {"id", "data", "attempts"}, null, null, null, null, "id");
        try {
            while (c.moveToNext()) {
                DataInfo info = new DataInfo();
                info.id = c.getLong(0);
                info.data = c.getString(1);
                info.attempts = c.getInt(2);
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void delete(long id) {
        // Deleting an id that is no longer there changes nothing.
        getWritableDatabase().delete("log", "id = ?", new String[] {String.valueOf(id)});
    }

    public synchronized void increaseAttemptTimes(long id) {
        // The increment happens inside SQLite, so it needs no read of the current count first.
        getWritableDatabase().execSQL("UPDATE log SET attempts = attempts + 1 WHERE id = ?", new Object[] {id});
    }
}

/*
 * Keeps a table of recently used stickers on top of BaseDbManager. The constructor fills in the
 * tag, table name and create statement that the base class works from, and createHelper supplies
 * one open helper that is made lazily. getList and updateSticker each open the database in the
 * mode they need before touching db. Because id is the primary key and writes replace on conflict,
 * each sticker has at most one row, and that row carries the last time written.
 */
package com.valravio.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravio.library.db.BaseDbManager;

import java.util.ArrayList;

/** Recently used stickers: one row per sticker id with the time it was last used. */
public final class StickerDbManager extends BaseDbManager<String> {

    protected static String stickerTableName = "sticker";
    /** Shared by every instance, as in ConfigDbManager; the database file is named after the table. */
    private static SQLiteOpenHelper helper;

    public StickerDbManager(Context context) {
        super(context);
        tag = "StickerDbManager";
        tableName = stickerTableName;
        createSql = "create table " + stickerTableName + " (id VARCHAR(255) PRIMARY KEY, time INTEGER);";
    }

    @Override
    public final SQLiteOpenHelper createHelper() {
        // Made on the first call and then reused by every instance, so a later context is ignored;
        // the static field stays set for the life of the class unless something nulls it.
        if (helper == null) {
            helper = new DbOpenHelper(context, stickerTableName);
        }
        return helper;
    }

    /** Sticker ids, the most recently used first. */
    public final ArrayList<String> getList() {
        ArrayList<String> list = new ArrayList<String>();
        openReadable("getList");
        Cursor cursor = queryOrdered(null, null, "time DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Stores time as the last use of the sticker, adding the sticker if it is new. */
    public final void updateSticker(String id, long time) {
        openWritable("updateSticker");
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("time", time);
        db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

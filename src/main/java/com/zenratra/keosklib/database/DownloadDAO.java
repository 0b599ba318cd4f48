/*
 * Stores and reads the size of a finished download per user and magazine in the downloads table,
 * going through the shared helper on every call. Because (user_id, mag_id) is unique, select
 * yields at most one size.
 */
package com.zenratra.keosklib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * DownloadInterface on the downloads table.
 */
class DownloadDAO implements DownloadInterface {

    private final DatabaseHelper mHelper;

    DownloadDAO(DatabaseHelper helper) {
        mHelper = helper;
    }

    @Override
    public void insert(int userId, String magId, int size) {
        final ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("mag_id", magId);
        values.put("size", size);
        // CONFLICT_REPLACE deletes the existing row with the same (user_id, mag_id) and inserts
        // the new one, so recording a download again overwrites its size and gives the row a new
        // _id.
        mHelper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.DOWNLOADS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<Integer> select(int userId, String magId) {
        final List<Integer> sizes = new ArrayList<Integer>();
        // userId is passed as a bound string; SQLite's integer affinity on user_id makes it
        // compare as a number. The unique pair keeps the list at zero or one element.
        final Cursor cursor = mHelper.getReadableDatabase().query(DatabaseHelper.DOWNLOADS,
                new String[] {"size"}, "user_id = ? AND mag_id = ?",
                new String[] {String.valueOf(userId), magId}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                sizes.add(cursor.getInt(0));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return sizes;
    }
}

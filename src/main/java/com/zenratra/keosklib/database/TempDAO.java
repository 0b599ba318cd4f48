/*
 * Tracks downloads in progress in the temp table, one row per magazine id. insert writes or
 * overwrites a magazine's row, and delete removes it, both through the shared helper.
 */
package com.zenratra.keosklib.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.interfaces.TempInterface;

/**
 * TempInterface on the temp table.
 */
class TempDAO implements TempInterface {

    private final DatabaseHelper mHelper;

    TempDAO(DatabaseHelper helper) {
        mHelper = helper;
    }

    @Override
    public void insert(String magId, int ownerId, int size) {
        final ContentValues values = new ContentValues();
        values.put("mag_id", magId);
        values.put("owner_id", ownerId);
        values.put("size", size);
        // mag_id alone is unique, so a second insert for the same magazine replaces the row even
        // when the owner differs.
        mHelper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.TEMP, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void delete(String magId) {
        // Deleting a mag_id that has no row removes nothing and raises no error.
        mHelper.getWritableDatabase().delete(DatabaseHelper.TEMP, "mag_id = ?", new String[] {magId});
    }
}

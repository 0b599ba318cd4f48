/*
 * Maps app ids to local integer user ids in the users table; the downloads and purchases tables
 * refer to users by such an integer user_id. select looks an id up and insert creates one. insert
 * throws on an app id that is already stored, so it belongs after a select has returned -1.
 */
package com.zenratra.keosklib.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenratra.keosklib.database.interfaces.UsersInterface;

/**
 * UsersInterface on the users table.
 */
class UsersDAO implements UsersInterface {

    private final DatabaseHelper mHelper;

    UsersDAO(DatabaseHelper helper) {
        mHelper = helper;
    }

    @Override
    public int select(String appId) {
        final Cursor cursor = mHelper.getReadableDatabase().query(DatabaseHelper.USERS,
                new String[] {"_id"}, "app_id = ?", new String[] {appId}, null, null, null);
        try {
            // -1 cannot collide with a real id, because AUTOINCREMENT row ids start at 1.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int insert(String appId) {
        final ContentValues values = new ContentValues();
        values.put("app_id", appId);
        // insertOrThrow returns the new row id, which is the _id column, narrowed here to int.
        return (int) mHelper.getWritableDatabase().insertOrThrow(DatabaseHelper.USERS, null, values);
    }
}

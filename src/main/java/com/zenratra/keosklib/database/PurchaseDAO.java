/*
 * Records which magazines a user has bought and whether each purchase is registered, in the
 * purchases table. Both selects go through one query helper that maps rows to Purchase objects in
 * _id order, and the single-magazine select takes the first of that list. insert replaces any
 * earlier purchase of the same user and magazine.
 */
package com.zenratra.keosklib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.interfaces.PurchaseInterface;

import database.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * PurchaseInterface on the purchases table.
 */
class PurchaseDAO implements PurchaseInterface {

    private final DatabaseHelper mHelper;

    PurchaseDAO(DatabaseHelper helper) {
        mHelper = helper;
    }

    @Override
    public Purchase select(int userId, String magId) {
        final List<Purchase> purchases = query("user_id = ? AND mag_id = ?",
                new String[] {String.valueOf(userId), magId});
        // (user_id, mag_id) is unique, so the list holds zero or one purchase.
        return purchases.isEmpty() ? null : purchases.get(0);
    }

    @Override
    public List<Purchase> select(int userId) {
        return query("user_id = ?", new String[] {String.valueOf(userId)});
    }

    @Override
    public void insert(int userId, String magId, boolean registered) {
        final ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("mag_id", magId);
        // The boolean is stored as 1 or 0 in the INTEGER column, and query reads any non-zero
        // value back as true.
        values.put("registered", registered ? 1 : 0);
        // Replacing deletes the old row and inserts a new one, so a replaced purchase gets the
        // highest _id and moves to the end of select(userId).
        mHelper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.PURCHASES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Purchase> query(String selection, String[] selectionArgs) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        final Cursor cursor = mHelper.getReadableDatabase().query(DatabaseHelper.PURCHASES,
                new String[] {"mag_id", "registered"}, selection, selectionArgs, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                purchases.add(new Purchase(cursor.getString(0), cursor.getInt(1) != 0));
            }
        } finally {
            cursor.close();
        }
        return purchases;
    }
}

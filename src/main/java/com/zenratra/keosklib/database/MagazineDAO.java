/*
 * Reads and writes magazine rows holding checksum, group, owner, page count and the XML blob,
 * keyed by the unique mag_id. insert adds a new row together with last_changed, and update
 * rewrites the same columns except last_changed, matching on mag_id. Both writers build their
 * values in one helper, so their column sets stay in step, and select returns only the checksum
 * and the XML wrapped in a Magazine.
 */
package com.zenratra.keosklib.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenratra.keosklib.database.interfaces.MagazineInterface;

import database.Magazine;

/**
 * MagazineInterface on the magazines table.
 */
class MagazineDAO implements MagazineInterface {

    private final DatabaseHelper mHelper;

    MagazineDAO(DatabaseHelper helper) {
        mHelper = helper;
    }

    @Override
    public Magazine select(String magId) {
        // Only checksum and mag_xml are fetched; the other columns do not reach the returned
        // object.
        final Cursor cursor = mHelper.getReadableDatabase().query(DatabaseHelper.MAGAZINES,
                new String[] {"checksum", "mag_xml"}, "mag_id = ?", new String[] {magId}, null, null, null);
        try {
            // mag_id is unique, so the first row is the only row; an empty cursor gives null.
            return cursor.moveToFirst() ? new Magazine(cursor.getLong(0), cursor.getBlob(1)) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void insert(long checksum, int groupId, String magId, byte[] magXML, int ownerId, int pages,
            long lastChanged) {
        final ContentValues values = values(checksum, groupId, magId, magXML, ownerId, pages);
        values.put("last_changed", lastChanged);
        // insertOrThrow raises an SQLException when mag_id is already stored, because of its
        // UNIQUE constraint, so a magazine that may already exist has to go through update.
        mHelper.getWritableDatabase().insertOrThrow(DatabaseHelper.MAGAZINES, null, values);
    }

    @Override
    public void update(long checksum, int groupId, String magId, byte[] magXML, int ownerId, int pages) {
        // The affected-row count is ignored, so updating a mag_id that has no row changes nothing
        // and raises no error.
        mHelper.getWritableDatabase().update(DatabaseHelper.MAGAZINES,
                values(checksum, groupId, magId, magXML, ownerId, pages), "mag_id = ?", new String[] {magId});
    }

    /**
     * mag_id is put as well, so update writes the matched id back with the same value.
     */
    private static ContentValues values(long checksum, int groupId, String magId, byte[] magXML, int ownerId,
            int pages) {
        final ContentValues values = new ContentValues();
        values.put("checksum", checksum);
        values.put("group_id", groupId);
        values.put("mag_id", magId);
        values.put("mag_xml", magXML);
        values.put("owner_id", ownerId);
        values.put("pages", pages);
        return values;
    }
}

/*
 * Declares the magazine operations that MagazineDAO performs on the magazines table: lookup by
 * magazine id, a first insertion that sets a last-changed time, and a rewrite that keeps that
 * time.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Magazine;

/**
 * Access to the magazines table: one row per magazine id with its content XML.
 */
public interface MagazineInterface {

    /**
     * @return the row of the magazine, or null if none is stored
     */
    Magazine select(String magId);

    /**
     * Only for a mag_id that is not stored yet, because the implementation throws on a repeated
     * id; it sets last_changed, which update never touches.
     */
    void insert(long checksum, int groupId, String magId, byte[] magXML, int ownerId, int pages,
            long lastChanged);

    /**
     * Rewrites the row of the magazine; its last-changed value stays.
     */
    void update(long checksum, int groupId, String magId, byte[] magXML, int ownerId, int pages);
}

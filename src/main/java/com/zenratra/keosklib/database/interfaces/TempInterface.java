/*
 * Declares the writes that TempDAO performs on the temp table, which holds one row per magazine.
 */
package com.zenratra.keosklib.database.interfaces;

/**
 * Access to the temp table: the magazine downloads in progress.
 */
public interface TempInterface {

    /**
     * Records a running download; a record of the same magazine is replaced.
     */
    void insert(String magId, int ownerId, int size);

    /**
     * Removes the magazine's row; a magazine without a row is not an error.
     */
    void delete(String magId);
}

package com.zenratra.keosklib.database.interfaces;

import java.util.List;

/**
 * Access to the downloads table: the magazines that a user has downloaded completely.
 */
public interface DownloadInterface {

    /**
     * Records a finished download; a record of the same user and magazine is replaced.
     */
    void insert(int userId, String magId, int size);

    /**
     * @return the downloaded sizes recorded for the user and magazine, empty if there is none
     */
    List<Integer> select(int userId, String magId);
}

package com.zenratra.keosklib.database.interfaces;

import database.Purchase;

import java.util.List;

/**
 * Access to the purchases table: the magazines a user has bought.
 */
public interface PurchaseInterface {

    /**
     * @return the user's purchase of the magazine, or null if there is none
     */
    Purchase select(int userId, String magId);

    /**
     * @return every purchase of the user
     */
    List<Purchase> select(int userId);

    /**
     * Stores a purchase; a purchase of the same user and magazine is replaced.
     */
    void insert(int userId, String magId, boolean registered);
}

package com.zenratra.keosklib.database.interfaces;

/**
 * Access to the users table: one row per app id that the server gave.
 */
public interface UsersInterface {

    /**
     * @return the user's id, or -1 if the app id is not stored
     */
    int select(String appId);

    /**
     * @return the id of the new user
     */
    int insert(String appId);
}

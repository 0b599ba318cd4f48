/*
 * Ties the server's app id to a row of the users table and remembers that row's id as the
 * session's user. initUser must run once the authentication gives the app id, and every later
 * getActiveUserID call, also in a later offline run, reads the id it stored. Both share one
 * private preferences file, and initUser reports through the DatabaseResponse the caller passes
 * in, not through a return value or exception.
 */
package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.UsersInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

/**
 * The user side of the database: the user of the app id that the authentication gives becomes
 * the active user, whose id is kept in the private preferences so that it also holds for an
 * offline start.
 */
public final class DatabaseFacade {

    private static final String LOG_TAG = DatabaseFacade.class.getSimpleName();
    /** The id returned while no user was initialised yet. */
    private static final int NO_USER = -1;

    private DatabaseFacade() {
    }

    public enum Status {
        SUCCESS,
        ERROR
    }

    /**
     * The outcome of a database call: its status, and a message where it failed.
     */
    public static class DatabaseResponse {
        public Status status;
        public String message;
    }

    /**
     * Finds the user of the app id, or adds one, and makes it the active user.
     *
     * @param response gets the status, and the message where it failed
     * @param context a context of the app
     * @param appId the app id that the server gave
     */
    public static void initUser(DatabaseResponse response, Context context, String appId) {
        try {
            final UsersInterface users = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);
            int userId = users.select(appId);
            // An app id seen before keeps its user, and with it that user's downloads and
            // purchases; only an unknown one adds a row.
            if (userId == NO_USER) {
                userId = users.insert(appId);
            }
            // commit writes synchronously, so a getActiveUserID call right after initUser already
            // sees the new id.
            context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit()
                    .putInt(Util.KEY_SESSION_CURRENT_USER, userId).commit();
            response.status = Status.SUCCESS;
            response.message = null;
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "user not initialised: " + e);
            response.status = Status.ERROR;
            response.message = "user for app id " + appId + " not initialised: " + e.getMessage();
        }
    }

    /**
     * @return the id of the active user, or -1 while no user was initialised
     */
    public static int getActiveUserID(Context context) {
        // Gives -1 before the first successful initUser, for example on a fresh install.
        return context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE)
                .getInt(Util.KEY_SESSION_CURRENT_USER, NO_USER);
    }
}

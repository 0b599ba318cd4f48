/*
 * Creates the five tables that the DAOs of this package read and write, the first time the
 * database file is opened, and names them through shared constants so every query uses the same
 * table names. The manager hands one instance of this helper to every DAO, and SQLiteOpenHelper
 * calls onCreate only when the file does not exist yet.
 */
package com.zenratra.keosklib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenratra.keosklib.misc.Util;

/**
 * Opens the app's database (named by Util.getDatabaseName()) and makes its tables.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this number with the one stored in the file, so raising it makes
     * onUpgrade run on existing installs, and onUpgrade changes nothing at present.
     */
    private static final int DATABASE_VERSION = 1;

    static final String USERS = "users";
    static final String MAGAZINES = "magazines";
    static final String DOWNLOADS = "downloads";
    static final String TEMP = "temp";
    static final String PURCHASES = "purchases";

    DatabaseHelper(Context context) {
        super(context, Util.getDatabaseName(), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The uniqueness rules matter to the DAOs: users.app_id and magazines.mag_id are unique,
        // so a second insertOrThrow with the same id throws, while downloads and purchases are
        // unique per (user_id, mag_id) pair, which their CONFLICT_REPLACE inserts rely on to
        // overwrite.
        db.execSQL("CREATE TABLE " + USERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " app_id TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE " + MAGAZINES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " mag_id TEXT NOT NULL UNIQUE, checksum INTEGER, group_id INTEGER, mag_xml BLOB,"
                + " owner_id INTEGER, pages INTEGER, last_changed INTEGER)");
        db.execSQL("CREATE TABLE " + DOWNLOADS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " user_id INTEGER NOT NULL, mag_id TEXT NOT NULL, size INTEGER,"
                + " UNIQUE (user_id, mag_id))");
        // temp is keyed by mag_id alone, so it holds at most one in-progress row per magazine,
        // whatever its owner.
        db.execSQL("CREATE TABLE " + TEMP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " mag_id TEXT NOT NULL UNIQUE, owner_id INTEGER, size INTEGER)");
        db.execSQL("CREATE TABLE " + PURCHASES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " user_id INTEGER NOT NULL, mag_id TEXT NOT NULL, registered INTEGER NOT NULL,"
                + " UNIQUE (user_id, mag_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // there is only the first version of the tables
    }
}

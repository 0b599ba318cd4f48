/*
 * Exercises the DAOs from DatabaseManager's factory on a Robolectric database. It covers magazine
 * rows keyed by magazine id with checksum and XML, downloads per user and magazine, temp rows per
 * magazine, and purchases per user with a registered flag. It also covers DatabaseFacade's active
 * user, chosen by app id. Missing rows come back as null from single selects and as empty lists
 * from list selects.
 */
package com.zenratra.keosklib.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.misc.Util;

import database.Magazine;
import database.Purchase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * DAOs are taken from the singleton's factory and given the application context on each
     * request.
     */
    private final DatabaseManager.DAOFactory mFactory = DatabaseManager.getInstance().getDAOFactory();

    @Test
    public void aMagazineIsStoredAndRewrittenWithItsNewChecksum() {
        MagazineInterface magazines = mFactory.getMagazineDAO(mContext);
        assertNull(magazines.select("12"));

        magazines.insert(100L, 610, "12", "<magazine v='1'/>".getBytes(), 42, 48, 0L);
        Magazine stored = magazines.select("12");
        assertEquals(100L, stored.getChecksum());
        assertArrayEquals("<magazine v='1'/>".getBytes(), stored.getMagXML());

        magazines.update(200L, 610, "12", "<magazine v='2'/>".getBytes(), 42, 50);
        // A DAO fetched anew reads the rewritten row, so the change is in the database and not
        // kept in the first DAO object.
        stored = mFactory.getMagazineDAO(mContext).select("12");
        assertEquals(200L, stored.getChecksum());
        assertArrayEquals("<magazine v='2'/>".getBytes(), stored.getMagXML());
        assertNull(magazines.select("13"));
    }

    @Test
    public void downloadsAreRecordedPerUserAndTempRowsPerMagazine() {
        DownloadInterface downloads = mFactory.getDownloadDAO(mContext);
        assertTrue(downloads.select(1, "12").isEmpty());
        downloads.insert(1, "12", 1000);
        // A second insert for user 1 and magazine 12 replaces the first: only 2000 remains.
        downloads.insert(1, "12", 2000);
        assertEquals(Arrays.asList(2000), downloads.select(1, "12"));
        assertTrue(downloads.select(2, "12").isEmpty());
        assertTrue(downloads.select(1, "13").isEmpty());

        TempInterface temp = mFactory.getTempDAO(mContext);
        temp.insert("12", 42, 5000);
        // Inserting the same values twice still leaves one row for magazine 12; with 13 the table
        // holds 2.
        temp.insert("12", 42, 5000);
        temp.insert("13", 42, 7000);
        assertEquals(2, tempRows());
        temp.delete("12");
        // Deleting a magazine that has no rows left does nothing and raises nothing.
        temp.delete("12");
        assertEquals(1, tempRows());
    }

    @Test
    public void purchasesAreKeptPerUserWithTheirRegistration() {
        PurchaseInterface purchases = mFactory.getPurchaseDAO(mContext);
        assertNull(purchases.select(1, "12"));

        purchases.insert(1, "12", false);
        purchases.insert(1, "14", true);
        assertFalse(purchases.select(1, "12").getRegistered());
        // Inserting again for the same user and magazine overwrites the registered flag.
        purchases.insert(1, "12", true);
        assertTrue(purchases.select(1, "12").getRegistered());

        Set<String> bought = new HashSet<String>();
        for (Purchase purchase : purchases.select(1)) {
            bought.add(purchase.getMagId());
        }
        assertEquals(new HashSet<String>(Arrays.asList("12", "14")), bought);
        // User 2 sees none of user 1's purchases.
        assertNull(purchases.select(2, "12"));
        assertTrue(purchases.select(2).isEmpty());
    }

    @Test
    public void initUserMakesTheUserOfTheAppIdActive() {
        // Before any initUser the active user id is -1.
        assertEquals(-1, DatabaseFacade.getActiveUserID(mContext));

        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.initUser(response, mContext, "app-1");
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        int first = DatabaseFacade.getActiveUserID(mContext);

        DatabaseFacade.initUser(response, mContext, "app-2");
        int second = DatabaseFacade.getActiveUserID(mContext);
        assertNotEquals(first, second);
        // Switching back to app-1 brings back its first user id rather than a new one.
        DatabaseFacade.initUser(response, mContext, "app-1");
        assertEquals(first, DatabaseFacade.getActiveUserID(mContext));

        // A null app id sets ERROR with a message and leaves the active user as it was.
        DatabaseFacade.initUser(response, mContext, null);
        assertEquals(DatabaseFacade.Status.ERROR, response.status);
        assertTrue(response.message.startsWith("user for app id null"));
        assertEquals(first, DatabaseFacade.getActiveUserID(mContext));
    }

    /**
     * Counts the temp table by opening the database file read-only beside the DAO's own
     * connection, and closes it even if the count fails.
     */
    private int tempRows() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(Util.getDatabaseName()).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, "temp");
        } finally {
            db.close();
        }
    }
}

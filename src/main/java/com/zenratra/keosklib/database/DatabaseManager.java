/*
 * Keeps one process-wide manager whose factory builds a new DAO on every call, each wrapping the
 * same DatabaseHelper. The helper is made lazily from the caller's application context and is
 * rebuilt only when a different application context arrives. Callers take the manager from
 * getInstance, the factory from getDAOFactory, and then a DAO for any Context.
 */
package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;

/**
 * The singleton that gives access to the app's database through its DAO factory. All DAOs share
 * one open helper per application.
 */
public final class DatabaseManager {

    /**
     * Created on first use under the class lock in getInstance and never reset afterwards.
     */
    private static DatabaseManager sInstance = null;

    private final DAOFactory mDAOFactory = new DAOFactory();
    /**
     * Records which application context built mHelper, and is compared by identity to decide
     * whether that helper can be reused.
     */
    private Context mApplicationContext = null;
    private DatabaseHelper mHelper = null;

    private DatabaseManager() {
    }

    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
        }
        return sInstance;
    }

    public DAOFactory getDAOFactory() {
        return mDAOFactory;
    }

    /**
     * Synchronized so that DAO getters on different threads cannot build two helpers at once.
     * Holding the application context rather than the given one keeps an Activity from being kept
     * alive through the helper. For example, a first call with an Activity builds the helper, and
     * a later call with a Service of the same process yields the same application context and
     * reuses it.
     */
    private synchronized DatabaseHelper getHelper(Context context) {
        final Context applicationContext = context.getApplicationContext();
        if (mHelper == null || mApplicationContext != applicationContext) {
            mApplicationContext = applicationContext;
            mHelper = new DatabaseHelper(applicationContext);
        }
        return mHelper;
    }

    /**
     * Makes the DAO of each table.
     */
    public class DAOFactory {

        /**
         * Each getter returns a new DAO that holds nothing but the shared helper, so making one
         * per call is cheap; the factory is an inner class so its getters can reach the manager's
         * getHelper.
         */
        public MagazineInterface getMagazineDAO(Context context) {
            return new MagazineDAO(getHelper(context));
        }

        public DownloadInterface getDownloadDAO(Context context) {
            return new DownloadDAO(getHelper(context));
        }

        public UsersInterface getUsersDAO(Context context) {
            return new UsersDAO(getHelper(context));
        }

        public TempInterface getTempDAO(Context context) {
            return new TempDAO(getHelper(context));
        }

        public PurchaseInterface getPurchaseDAO(Context context) {
            return new PurchaseDAO(getHelper(context));
        }
    }
}

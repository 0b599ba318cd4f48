/*
 * Pairs a magazine id with its registered flag, both final and set only in the constructor; the
 * getters return them unchanged.
 */
package database;

/**
 * A purchase row of the local database: a magazine bought by a user, and whether the purchase is
 * registered.
 */
public class Purchase {

    private final String mMagId;
    private final boolean mRegistered;

    public Purchase(String magId, boolean registered) {
        mMagId = magId;
        mRegistered = registered;
    }

    public String getMagId() {
        return mMagId;
    }

    public boolean getRegistered() {
        return mRegistered;
    }
}

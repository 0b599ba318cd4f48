/*
 * Holds a checksum and the XML bytes in final fields set by the constructor; the array is stored
 * and returned without copying, so all holders share it.
 */
package database;

/**
 * A magazine row of the local database: the content XML kept for reading offline and the
 * checksum it was stored with.
 */
public class Magazine {

    private final long mChecksum;
    private final byte[] mMagXML;

    public Magazine(long checksum, byte[] magXML) {
        mChecksum = checksum;
        mMagXML = magXML;
    }

    public long getChecksum() {
        return mChecksum;
    }

    public byte[] getMagXML() {
        return mMagXML;
    }
}

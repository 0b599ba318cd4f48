/*
 * Builds the app's folder paths under the external files directory and works with them: getPath
 * yields a path string, createFolder makes the folder exist, and getFolderContentCount counts what
 * is in it. Covers share one folder, while each magazine gets its own folder with index and
 * thumbnail folders inside it.
 */
package com.zenratra.keosklib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on the external storage.
 */
public final class Paths {

    private Paths() {
    }

    public enum PathType {
        COVERS,
        MAGAZINE,
        MAG_INDEX,
        MAG_THUMBNAILS
    }

    /**
     * Thrown when the external storage is not mounted.
     */
    public static class MediaNotMountedException extends Exception {
        private static final long serialVersionUID = 1L;

        public MediaNotMountedException() {
            super("external storage is not mounted");
        }
    }

    /**
     * Gives the folder for the given type; the magazine types are per magazine id.
     */
    public static String getPath(Context context, PathType type, String magazineId)
            throws MediaNotMountedException {
        // A null base and a storage state other than mounted both end in MediaNotMountedException,
        // so callers handle one exception for either case.
        final File base = context.getExternalFilesDir(null);
        if (base == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new MediaNotMountedException();
        }
        // Built before the switch for every type, COVERS included; with magazineId "42" it is
        // {base}/magazines/42. A null id puts the text "null" into the path.
        final String magazine = base + File.separator + "magazines" + File.separator + magazineId;
        switch (type) {
            case COVERS:
                return base + File.separator + "covers";
            case MAG_INDEX:
                return magazine + File.separator + "index";
            case MAG_THUMBNAILS:
                return magazine + File.separator + "thumbnails";
            case MAGAZINE:
            // MAGAZINE and any other type give the magazine folder itself.
            default:
                return magazine;
        }
    }

    /**
     * Creates the folder with its parents where it does not exist yet.
     */
    public static File createFolder(String path) {
        final File folder = new File(path);
        // mkdirs also returns false where the folder already exists, so its result is no success
        // signal and is not read.
        folder.mkdirs();
        return folder;
    }

    /**
     * @return the number of entries in the folder, 0 where it does not exist
     */
    public static int getFolderContentCount(File folder) {
        // list() returns null for a missing path, a plain file or a read error; all of these count
        // as 0.
        final String[] entries = folder.list();
        return entries == null ? 0 : entries.length;
    }
}

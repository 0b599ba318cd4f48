/*
 * Finds the cached text XML by the same cache-file naming the downloaders use: cache folder, URL
 * and the XML file extension. It parses the file with a non-strict Persister and ignores the
 * download age limit. The file only matches if the downloader wrote it into context.getCacheDir()
 * for the same URL.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.simpleframework.xml.core.Persister;

/**
 * Reads the copy of a magazine's text XML that MagazineTextXmlDownloader kept in the cache folder,
 * whatever its age, so the search works without a connection.
 */
public class MagazineOfflineTextCheck {

    private static final String LOG_TAG = MagazineOfflineTextCheck.class.getSimpleName();

    private final File mFile;

    /**
     * @param context the context whose cache folder the downloader was given
     * @param url     the URL the text XML was downloaded from
     */
    public MagazineOfflineTextCheck(Context context, String url) {
        // The path is resolved once here, but existence is checked on every read, so a file
        // written later is still found.
        mFile = AbstractGenericDownloader.getCacheFile(context.getCacheDir(), url,
                AbstractXmlDownloader.CACHE_FILE_EXTENSION);
    }

    /**
     * @return the texts of the kept copy, or null where there is none or it cannot be read
     */
    public TextXmlMap getTextXml() {
        // No file means nothing has been cached for this URL yet.
        if (!mFile.exists()) {
            return null;
        }
        try {
            final InputStream in = new FileInputStream(mFile);
            try {
                return new Persister().read(TextXmlMap.class, in, false);
            } finally {
                // The stream is closed in finally, so a parse failure does not leave it open.
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as a malformed or half-written file, yields null instead of an
            // exception.
            Log.w(LOG_TAG, "text xml not readable: " + e);
            return null;
        }
    }
}

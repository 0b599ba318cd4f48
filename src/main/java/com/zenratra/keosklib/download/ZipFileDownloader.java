/*
 * Streams a downloaded zip archive straight into files of a folder that the caller names per URL.
 * downloadAndExtract stores that folder in mDirectories under the URL and starts the download.
 * processData, given the same URL with the response stream, takes the folder back out and writes
 * each entry beneath it, so the map only holds folders of downloads whose data has not yet been
 * processed.
 */
package com.zenratra.keosklib.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip archive and extracts it into a folder while it arrives.
 */
public class ZipFileDownloader extends AbstractGenericDownloader<Void> {

    /** The target folder of each running download, by URL. */
    private final Map<String, File> mDirectories = new ConcurrentHashMap<String, File>();

    /**
     * Downloads the archive of url and extracts its entries into directory.
     */
    public void downloadAndExtract(String url, DataDownloadListener<Void> listener, File directory) {
        // Stored before startDownload so processData can find it. A second call for the same URL
        // before the first is processed replaces the folder.
        mDirectories.put(url, directory);
        startDownload(url, listener);
    }

    @Override
    protected Void processData(String url, InputStream data) throws Exception {
        // Removing the entry keeps the map from growing with finished downloads.
        final File directory = mDirectories.remove(url);
        final ZipInputStream zip = new ZipInputStream(data);
        final byte[] buffer = new byte[8192];
        ZipEntry entry;
        // For each entry the ZipInputStream reads only that entry's bytes and returns -1 at its
        // end, so the inner loop copies exactly one file.
        while ((entry = zip.getNextEntry()) != null) {
            final File file = new File(directory, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Archives may list files without separate directory entries, so the parent folders
            // are made here too.
            file.getParentFile().mkdirs();
            final OutputStream out = new FileOutputStream(file);
            try {
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Closed even when reading fails, which then ends processData with the exception.
                out.close();
            }
        }
        return null;
    }
}

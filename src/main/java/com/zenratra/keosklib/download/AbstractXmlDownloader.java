/*
 * Puts a two-level cache in front of the generic download. downloadXml first looks in an optional
 * in-memory map; on a miss it starts a task whose readCache tries the file named after the URL. On
 * the network path, processData reads the answer into bytes, parses it, writes the file and
 * records the result. Both levels use one maximum age, and memory entries carry the file's
 * modification time, so a result expires together with its file. Subclasses supply only the
 * parsing.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.misc.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a document of the server and reads it into a T. The document is kept per URL in the
 * cache folder (and, where asked, the result in memory) and reused while it is younger than the
 * maximum age.
 *
 * @param <T> what the document is read into
 */
public abstract class AbstractXmlDownloader<T> extends AbstractGenericDownloader<T> {

    /** The extension of the cached documents (see getCacheFile). */
    public static final String CACHE_FILE_EXTENSION = "xml";

    private final File mCacheDir;
    private final long mMaxCacheAgeMillis;
    /** The results by URL, null where the memory cache is off. */
    private final Map<String, CachedResult<T>> mMemoryCache;

    private static class CachedResult<T> {
        final T mData;
        final long mTime;

        CachedResult(T data, long time) {
            mData = data;
            mTime = time;
        }
    }

    /**
     * @param cacheDir              the folder for the cached documents
     * @param maxCacheFileAge       how long a cached document is reused, in seconds
     * @param useMemoryCache        whether the results are also kept in memory
     */
    public AbstractXmlDownloader(File cacheDir, int maxCacheFileAge, boolean useMemoryCache) {
        mCacheDir = cacheDir;
        // Converted from seconds to milliseconds with a long literal so large ages cannot overflow
        // int; for example, 86400 gives 86,400,000.
        mMaxCacheAgeMillis = maxCacheFileAge * 1000L;
        // A concurrent map because remember fills it on background threads while downloadXml reads
        // it on the caller's thread.
        mMemoryCache = useMemoryCache ? new ConcurrentHashMap<String, CachedResult<T>>() : null;
    }

    /**
     * Reads the document of url; a result kept in memory goes to the listener at once
     * (memoryCacheHit true), otherwise a task reads the cached copy or downloads it.
     */
    public void downloadXml(String url, DataDownloadListener<T> listener) {
        if (mMemoryCache != null) {
            final CachedResult<T> cached = mMemoryCache.get(url);
            // A hit skips the task entirely, so the listener never gets onDownloadStart and is
            // told at once on the calling thread.
            if (cached != null && System.currentTimeMillis() - cached.mTime < mMaxCacheAgeMillis) {
                listener.onDownloadComplete(cached.mData, true);
                return;
            }
        }
        // Expired entries stay in the map until the task remembers a newer result for the same
        // URL.
        startDownload(url, listener);
    }

    /**
     * Reads the document into the result.
     */
    protected abstract T deserializeFromInputStream(InputStream inputStream) throws Exception;

    @Override
    protected T readCache(String url) throws Exception {
        final File file = getCacheFile(mCacheDir, url, CACHE_FILE_EXTENSION);
        // A missing or stale file returns null, which sends the task to the network.
        if (!isYoungerThan(file, mMaxCacheAgeMillis)) {
            return null;
        }
        final InputStream in = new FileInputStream(file);
        try {
            // The file's time is stored rather than the current time, so the memory copy expires
            // together with the file. For example, with a 600-second maximum and a file written
            // 500 seconds ago, the memory copy stays valid for 100 more seconds.
            return remember(url, deserializeFromInputStream(in), file.lastModified());
        } finally {
            in.close();
        }
    }

    @Override
    protected T processData(String url, InputStream data) throws Exception {
        // The whole answer is read into memory so the same bytes can be parsed and then written
        // out. Parsing comes first, so an answer that fails to parse throws before the earlier
        // cache file is overwritten.
        final byte[] document = Util.readBytes(data);
        final T result = deserializeFromInputStream(new ByteArrayInputStream(document));
        final File file = getCacheFile(mCacheDir, url, CACHE_FILE_EXTENSION);
        writeFile(file, document);
        // Right after writing, lastModified is about the current time, so a fresh download starts
        // a full age period in both levels.
        return remember(url, result, file.lastModified());
    }

    private T remember(String url, T data, long time) {
        // Null results are not kept, so a parser returning null leads to a new task on the next
        // request.
        if (mMemoryCache != null && data != null) {
            mMemoryCache.put(url, new CachedResult<T>(data, time));
        }
        return data;
    }
}

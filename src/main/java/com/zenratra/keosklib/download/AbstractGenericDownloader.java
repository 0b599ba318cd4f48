/*
 * Runs each download as a task. onPreExecute registers the task and tells the listener.
 * doInBackground first asks the subclass's readCache and only on a miss opens the URL, passing a
 * progress-counting stream to processData. onPostExecute or onCancelled then unregisters the task
 * and reports the outcome. The shared set of running tasks lets cancelDownloads reach every
 * download of one downloader. Failures never escape the task: they become an error message that
 * selects onDownloadAbort instead of onDownloadComplete.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the downloaders: each download runs as a DataDownloaderTask on the thread pool, reads
 * the answer of a URL (or a cached copy) into a result and tells its DataDownloadListener.
 *
 * @param <T> what a download gives
 */
public abstract class AbstractGenericDownloader<T> {

    private static final String LOG_TAG = AbstractGenericDownloader.class.getSimpleName();
    /**
     * Used for both connecting and reading, so a server that stays silent for 15 seconds makes the
     * call throw, and that is reported as a failure message.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Added to and removed from in the task's UI-thread callbacks, and copied by cancelDownloads
     * from any thread; the synchronized wrapper makes each single operation atomic.
     */
    private final Set<DataDownloaderTask> mTasks =
            Collections.synchronizedSet(new HashSet<DataDownloaderTask>());

    /**
     * Starts a download of url; call it on the UI thread.
     */
    protected DataDownloaderTask startDownload(String url, DataDownloadListener<T> listener) {
        final DataDownloaderTask task = new DataDownloaderTask(url, listener);
        task.executeOnThreadPool();
        return task;
    }

    /**
     * Gives a cached result for url, or null where it must be downloaded. Runs in the background.
     */
    protected T readCache(String url) throws Exception {
        // Returning null always sends the task to the network. Subclasses override this to serve a
        // fresh copy, and an exception thrown here is caught in doInBackground like a download
        // failure.
        return null;
    }

    /**
     * Reads the downloaded answer of url into the result. Runs in the background.
     */
    protected abstract T processData(String url, InputStream data) throws Exception;

    /**
     * Cancels every running download of this downloader; their listeners get onDownloadAbort(true, null).
     *
     * @param mayInterruptIfRunning whether a running download's thread is interrupted
     */
    public void cancelDownloads(boolean mayInterruptIfRunning) {
        final List<DataDownloaderTask> tasks;
        // Iterating a synchronized set needs its lock, and cancelling leads to onCancelled
        // removing tasks; copying first keeps the loop off the live set.
        synchronized (mTasks) {
            tasks = new ArrayList<DataDownloaderTask>(mTasks);
        }
        for (DataDownloaderTask task : tasks) {
            task.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * The file in dir that keeps the copy of url.
     */
    public static File getCacheFile(File dir, String url, String extension) {
        try {
            // The MD5 of the URL's UTF-8 bytes, printed as 32 hex digits, gives the same
            // fixed-length, file-name-safe name for the same URL. BigInteger(1, ...) reads the
            // digest as positive so no minus sign appears, and %032x keeps leading zeros, so a
            // digest starting with byte 0x0a prints "0a..." and not "a...".
            final byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)) + "." + extension);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected. It is turned
            // into an unchecked exception so that callers need no try.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true where the file exists and was written less than maxAgeMillis ago
     */
    protected static boolean isYoungerThan(File file, long maxAgeMillis) {
        // The comparison is strict. For example, with maxAgeMillis 3600000 a file written 59
        // minutes ago counts as young, while one written exactly 60 minutes ago does not.
        return file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMillis;
    }

    protected static void writeFile(File file, byte[] data) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        // FileOutputStream truncates an existing file, and closing in finally releases the handle
        // even when the write throws.
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * One download: the cache or the server in the background, the listener on the UI thread.
     */
    public class DataDownloaderTask extends AsyncTaskThreadPool<Void, Integer, T> {

        private final String mUrl;
        private final DataDownloadListener<T> mListener;
        /**
         * Set only in doInBackground when the download fails; a non-null value makes onPostExecute
         * report a failure whatever the result.
         */
        private String mErrorMessage;

        DataDownloaderTask(String url, DataDownloadListener<T> listener) {
            mUrl = url;
            mListener = listener;
        }

        public String getUrl() {
            return mUrl;
        }

        @Override
        protected void onPreExecute() {
            // Registered before the background work starts, so cancelDownloads reaches the task
            // even before it runs; it leaves the set in onPostExecute or onCancelled.
            mTasks.add(this);
            // The listener receives the task before any other callback, which ImageDownloader
            // relies on to link a view with its task.
            mListener.onDownloadStart(this);
        }

        @Override
        protected T doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // A cache hit returns before any connection is opened, so no progress is published
                // and the finally block finds connection still null.
                final T cached = readCache(mUrl);
                if (cached != null) {
                    return cached;
                }
                connection = (HttpURLConnection) new URL(mUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // getResponseCode sends the request; for a status of 400 or more the body is not
                // read, only the status and URL are reported.
                final int status = connection.getResponseCode();
                if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    mErrorMessage = "HTTP " + status + " for " + mUrl;
                    return null;
                }
                // getContentLength is -1 when the server sends no length, and that -1 reaches the
                // listener as dataSize.
                final InputStream in = new ProgressInputStream(connection.getInputStream(),
                        connection.getContentLength());
                try {
                    return processData(mUrl, in);
                } finally {
                    // Closing the stream here and disconnecting in the outer finally frees the
                    // connection whether processData succeeds or throws.
                    in.close();
                }
            } catch (Exception e) {
                // Every failure, including timeouts and parsing errors in subclasses, is reduced
                // to its toString text, and the null result is then ignored because mErrorMessage
                // is set.
                mErrorMessage = e.toString();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values arrive as (received, size) pairs published by ProgressInputStream.
            mListener.onBytesReceived(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(T result) {
            // Removed before the listener runs, so the set holds only running tasks even if the
            // listener throws.
            mTasks.remove(this);
            // A background run that returns null without an error message, such as processData
            // returning null, is still reported as complete with null data.
            if (mErrorMessage != null) {
                Log.w(LOG_TAG, "download failed: " + mErrorMessage);
                mListener.onDownloadAbort(false, mErrorMessage);
            } else {
                mListener.onDownloadComplete(result, false);
            }
        }

        @Override
        protected void onCancelled(T result) {
            // The result of a cancelled task is discarded; the listener only learns that the
            // download was cancelled.
            mTasks.remove(this);
            mListener.onDownloadAbort(true, null);
        }

        /**
         * Counts what is read and publishes it as progress.
         */
        private class ProgressInputStream extends FilterInputStream {

            /**
             * The announced length, -1 when unknown.
             */
            private final int mSize;
            /**
             * The running total of bytes read, kept in an int.
             */
            private int mReceived;

            ProgressInputStream(InputStream in, int size) {
                super(in);
                mSize = size;
            }

            @Override
            public int read() throws IOException {
                final byte[] one = new byte[1];
                // Single-byte reads go through the array version so all counting happens in one
                // place. The mask maps the signed byte to 0 to 255, so a 0xFF byte is not mistaken
                // for the end of the stream (-1).
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int count) throws IOException {
                final int read = super.read(buffer, offset, count);
                // End of stream and zero-length reads publish nothing. For example, reads of 4096
                // and then 1000 bytes against a length of 5096 publish (4096, 5096) and then
                // (5096, 5096).
                if (read > 0) {
                    mReceived += read;
                    publishProgress(mReceived, mSize);
                }
                return read;
            }
        }
    }
}

/*
 * Checks connectivity off the calling thread by opening a connection to the API server base URL.
 * The result goes to an optional listener after the task ends. The listener must be set before the
 * task finishes, or the result is dropped.
 */
package com.zenratra.keosklib.util;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.misc.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the internet connection by reaching the API server; it needs no Context. Any answer of
 * the server counts as a connection.
 */
public class CheckForInternetConnection extends AsyncTaskThreadPool<Void, Void, Boolean> {

    private static final String LOG_TAG = CheckForInternetConnection.class.getSimpleName();
    private static final int TIMEOUT_MS = 5000;

    public interface InternetConnectionListener {
        void onInternetConnectionChecked(boolean hasInternetConnection);
    }

    private InternetConnectionListener mListener;

    public void setListener(InternetConnectionListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Util.getServerUrlBase()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status counts as connected, a 5xx included. Only an IOException, such as a
            // timeout or an unknown host, means no connection.
            connection.getResponseCode();
            return true;
        } catch (IOException e) {
            Log.i(LOG_TAG, "no connection: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                // Runs after both return paths, so the connection is released whether or not it
                // succeeded.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean hasInternetConnection) {
        // Without a listener the result is dropped.
        if (mListener != null) {
            mListener.onInternetConnectionChecked(hasInternetConnection);
        }
    }
}

/*
 * Records reading events as URL-encoded form bodies and posts each one from a background task.
 * Failures are stored as a JSON array of strings in private preferences. Each event builder stamps
 * the time the event is created, so an event sent again later keeps the time it happened. keep and
 * the read-and-clear in sendOfflineTracking both lock on the singleton, so an event kept while the
 * batch is being taken is not removed before it was read. An event the server refuses with a 4xx
 * is logged and dropped, never kept.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The reading statistics: a magazine opened, its pages opened and closed. Each event is posted as
 * a form to the statistics server (Util.getStatisticsServerUrlBase()) with the time it happened.
 * An event that can't be sent (no connection, or the server fails) is kept in the device's
 * preferences and sent again by sendOfflineTracking.
 */
public final class Statistics {

    private static final String LOG_TAG = Statistics.class.getSimpleName();
    private static final String EVENTS_PATH = "/statistics/events";
    private static final String OFFLINE_PREFERENCES = "OfflineStatistics";
    private static final String OFFLINE_EVENTS_KEY = "events";
    /**
     * Used for both the connect and the read timeout, so one post can wait up to about 20 seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Created lazily in the synchronized getInstance. The same instance is the lock for keep and
     * sendOfflineTracking.
     */
    private static Statistics sInstance = null;

    private Statistics() {
    }

    public static synchronized Statistics getInstance() {
        if (sInstance == null) {
            sInstance = new Statistics();
        }
        return sInstance;
    }

    /**
     * @param referrer where the magazine was opened from, left out where null
     */
    public void magazineOpenedEvent(Context context, String magID, String ownerID, boolean isForSale,
            String referrer) {
        // Uri.Builder is used only to produce a percent-encoded query; for_sale is sent as "true"
        // or "false".
        final Uri.Builder event = event("opened", magID, ownerID).appendQueryParameter("for_sale",
                String.valueOf(isForSale));
        if (referrer != null) {
            event.appendQueryParameter("referrer", referrer);
        }
        send(context, event);
    }

    /**
     * @param pageLeft the left page shown, -1 for none
     * @param pageRight the right page shown, -1 for none
     */
    public void magazinePageOpenedEvent(int pageLeft, int pageRight, Context context, String magID,
            String ownerID, boolean isForSale) {
        // A missing page is sent as the literal "-1".
        send(context, event("page", magID, ownerID).appendQueryParameter("for_sale", String.valueOf(isForSale))
                .appendQueryParameter("page_left", String.valueOf(pageLeft))
                .appendQueryParameter("page_right", String.valueOf(pageRight)));
    }

    public void magazineCloseEvent(Context context, String ownerID, String magID) {
        // The parameters come in the order ownerID, magID, but event takes magID first; they are
        // passed in the matching order.
        send(context, event("closed", magID, ownerID));
    }

    /**
     * Sends the events kept on the device; those that still can't be sent are kept again.
     */
    public void sendOfflineTracking(Context context) {
        // The events are copied out under the lock so that the network posting runs outside it,
        // and keep from running tasks is not blocked for long.
        final String[] events;
        synchronized (this) {
            final SharedPreferences preferences = preferences(context);
            final JSONArray kept = keptEvents(preferences);
            events = new String[kept.length()];
            for (int i = 0; i < events.length; i++) {
                events[i] = kept.optString(i);
            }
            // commit writes synchronously, so the stored list is empty before sending starts.
            // Events that fail again are put back one by one through keep by the task.
            preferences.edit().remove(OFFLINE_EVENTS_KEY).commit();
        }
        if (events.length > 0) {
            Log.i(LOG_TAG, "sending " + events.length + " offline events");
            // One task sends the whole batch in stored order. The application context keeps no
            // Activity alive while the task runs.
            new SendTask(context.getApplicationContext()).executeOnThreadPool(events);
        }
    }

    private static Uri.Builder event(String name, String magID, String ownerID) {
        // The time is in milliseconds since the epoch, taken when the event is built, not when it
        // is posted.
        return new Uri.Builder().appendQueryParameter("event", name)
                .appendQueryParameter("mag_id", magID)
                .appendQueryParameter("owner_id", ownerID)
                .appendQueryParameter("time", String.valueOf(System.currentTimeMillis()));
    }

    private void send(Context context, Uri.Builder event) {
        // The encoded query becomes the form body, for example
        // "event=closed&mag_id=12&owner_id=3&time=…".
        new SendTask(context.getApplicationContext()).executeOnThreadPool(event.build().getEncodedQuery());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(OFFLINE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static JSONArray keptEvents(SharedPreferences preferences) {
        try {
            // The default "[]" makes a missing key read as an empty array.
            return new JSONArray(preferences.getString(OFFLINE_EVENTS_KEY, "[]"));
        } catch (JSONException e) {
            Log.w(LOG_TAG, "offline events unreadable: " + e.getMessage());
            // Unreadable stored data counts as empty, and the next keep overwrites it with a new
            // array.
            return new JSONArray();
        }
    }

    private synchronized void keep(Context context, String event) {
        final SharedPreferences preferences = preferences(context);
        // The whole array is read, extended by one and written back each time, so every kept event
        // costs a full rewrite.
        final JSONArray kept = keptEvents(preferences).put(event);
        preferences.edit().putString(OFFLINE_EVENTS_KEY, kept.toString()).commit();
    }

    /**
     * Posts one event (a form body) to the statistics server.
     *
     * @throws IOException where it could not be sent
     */
    private static void post(String event) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(
                Util.getStatisticsServerUrlBase() + EVENTS_PATH).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream out = connection.getOutputStream();
            // The encoded query is plain ASCII, so UTF-8 does not change its bytes.
            out.write(event.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Waiting for the status is what lets a server error be told apart from success.
            final int status = connection.getResponseCode();
            // 500 and above throws, so the task keeps the event; 400–499 is only logged and
            // dropped; below 400 counts as sent.
            if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("statistics server answered " + status);
            } else if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // the server refuses the event itself: sending it again would not help
                Log.w(LOG_TAG, "statistics event refused (" + status + "): " + event);
            }
        } finally {
            // Runs even when opening the stream or writing fails, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * Sends events off the calling thread and keeps those that can't be sent.
     */
    private class SendTask extends AsyncTaskThreadPool<String, Void, Void> {
        private final Context mContext;

        SendTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... events) {
            // Each event is posted on its own, so one failure does not stop the rest, and only the
            // failed events are kept.
            for (String event : events) {
                try {
                    post(event);
                } catch (IOException e) {
                    Log.i(LOG_TAG, "statistics event kept offline: " + e.getMessage());
                    keep(mContext, event);
                }
            }
            return null;
        }
    }
}

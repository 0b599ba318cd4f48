/*
 * Turns enum constants into the analytics tracker's event and timing names and sends them unless
 * the user has opted out. Events are sent at once. Timings are two calls: startTimeTrackingEvent
 * records a start under a new id, and stopTimeTrakingEvent removes it and sends the elapsed time.
 * The map of running timings is the only shared state and is guarded by the singleton's lock. The
 * opt-out is checked when sending, not when a timing starts.
 */
package com.zenratra.keosklib.tracking;

import android.os.SystemClock;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The singleton that hands the app's events and timings to the analytics tracker. Nothing is
 * sent while the user has opted out of analytics (AppConfig).
 */
public final class TrackingManager {

    private static final String LOG_TAG = TrackingManager.class.getSimpleName();
    /**
     * Every timing is sent under this one category; the enum supplies the timing name.
     */
    private static final String TIMING_CATEGORY = "response time";

    private static TrackingManager sInstance = null;

    /**
     * The events: the part of the name before the first '_' is the category, the rest the action
     * (INFORMATION_DEVICE_NAME: "information", "device name").
     */
    public enum TrackingEventType {
        INFORMATION_ORIENTATION,
        INFORMATION_RESOLUTION,
        INFORMATION_COUNTRY,
        INFORMATION_LANGUAGE,
        INFORMATION_PLATFORM,
        INFORMATION_DEVICE_NAME,
        INFORMATION_APP_VERSION,
        INFORMATION_CONNECTIVITY,
        MAGAZINE_ORIENTATION,
        MAGAZINE_TITLE,
        MAGAZINE_PAGE,
        MAGAZINE_JUMP_TO_PAGE,
        MAGAZINE_INDEX,
        MAGAZINE_INDEX_JUMP_TO_PAGE,
        MAGAZINE_OVERVIEW,
        MAGAZINE_BOOKMARK,
        MAGAZINE_SEARCH,
        MAGAZINE_SEARCH_GO,
        MAGAZINE_ZOOM_IN,
        MAGAZINE_ZOOM_OUT,
        MAGAZINE_BACK,
        MAGAZINE_PURCHASE,
        MAGAZINE_PURCHASE_YES,
        MAGAZINE_PURCHASE_NO;

        public String getCategory() {
            // Splits at the first '_': MAGAZINE_INDEX_JUMP_TO_PAGE gives category "magazine" and
            // action "index jump to page". A constant without '_' would make substring(0, -1)
            // throw, so every name here contains one.
            return name().substring(0, name().indexOf('_')).toLowerCase(Locale.US);
        }

        public String getAction() {
            return name().substring(name().indexOf('_') + 1).replace('_', ' ').toLowerCase(Locale.US);
        }
    }

    /**
     * The timings: each is sent under its name in lower case with spaces (TIME_SPENT: "time spent").
     */
    public enum TrackingEventResponseTime {
        APP_LAUNCH,
        TIME_SPENT,
        PAGE,
        PAGE_INDEX,
        PAGE_PRICES,
        BUTTON_SEARCH_TEXT,
        DOWNLOAD_MAGAZINE;

        public String getTimingName() {
            // For example, PAGE_PRICES is sent as "page prices".
            return name().replace('_', ' ').toLowerCase(Locale.US);
        }
    }

    /** A running timing: what it measures and since when. */
    private static class RunningTiming {
        final TrackingEventResponseTime mType;
        final String mLabel;
        /**
         * From SystemClock.elapsedRealtime, so changing the wall clock does not affect a measured
         * duration.
         */
        final long mStart;

        RunningTiming(TrackingEventResponseTime type, String label, long start) {
            mType = type;
            mLabel = label;
            mStart = start;
        }
    }

    /**
     * An entry is removed only by stopTimeTrakingEvent, so a timing that is never stopped stays in
     * the map.
     */
    private final Map<String, RunningTiming> mRunningTimings = new HashMap<String, RunningTiming>();
    /**
     * Ids are "1", "2", … for the life of the process, so an id is never handed out twice.
     */
    private long mLastTimingId = 0;

    private TrackingManager() {
    }

    public static synchronized TrackingManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrackingManager();
        }
        return sInstance;
    }

    /**
     * Sends an event.
     *
     * @param type the event
     * @param label the event's label, may be null
     * @param value the event's value
     */
    public void trackEvent(TrackingEventType type, String label, long value) {
        // The opt-out is read on every call, so a change takes effect at once.
        if (!AppConfig.getInstance().isGoogleAnalyticsOptOut()) {
            EasyTracker.getTracker().trackEvent(type.getCategory(), type.getAction(), label, value);
        }
    }

    /**
     * Starts measuring a timing.
     *
     * @param type what is measured
     * @param label the timing's label, may be null
     * @return the id that stops it
     */
    public synchronized String startTimeTrackingEvent(TrackingEventResponseTime type, String label) {
        // Incrementing under the lock keeps ids unique across threads.
        final String id = String.valueOf(++mLastTimingId);
        // The start is recorded even while opted out; the opt-out decides only whether the stop
        // sends anything.
        mRunningTimings.put(id, new RunningTiming(type, label, SystemClock.elapsedRealtime()));
        return id;
    }

    /**
     * Stops a timing and sends the time since its start; a failed one is dropped, since it
     * measured nothing that finished. An id that is unknown or already stopped does nothing.
     *
     * @param id the id that startTimeTrackingEvent gave, may be null
     * @param failed true where the measured action did not finish
     */
    public void stopTimeTrakingEvent(String id, boolean failed) {
        final RunningTiming timing;
        synchronized (this) {
            // The removal under the lock lets a timing be stopped only once. A null id finds
            // nothing, because no entry is ever put under null.
            timing = mRunningTimings.remove(id);
        }
        if (timing == null) {
            Log.w(LOG_TAG, "no running timing " + id);
        } else if (!failed && !AppConfig.getInstance().isGoogleAnalyticsOptOut()) {
            // The duration is in milliseconds: a start at 1000 and a stop at 3500 send 2500.
            EasyTracker.getTracker().trackTiming(TIMING_CATEGORY, SystemClock.elapsedRealtime() - timing.mStart,
                    timing.mType.getTimingName(), timing.mLabel);
        }
    }
}

package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics' Tracker (Analytics SDK v2 for Android): only the members that
 * the app calls. Where the SDK sends a hit to Google Analytics, this writes it to the log under
 * the tag "Tracker", as the SDK's debug mode does.
 */
public class Tracker {

    private static final String LOG_TAG = "Tracker";

    Tracker() {
    }

    public void trackView(String appScreen) {
        Log.i(LOG_TAG, "view screen=" + appScreen);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        Log.i(LOG_TAG, "event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
        Log.i(LOG_TAG, "timing category=" + category + " interval=" + intervalInMilliseconds + " name=" + name
                + " label=" + label);
    }
}

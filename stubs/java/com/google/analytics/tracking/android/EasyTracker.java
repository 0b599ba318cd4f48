package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics' EasyTracker (Analytics SDK v2 for Android), which has no Maven
 * package: only the members that the app calls. It hands out the one tracker of the app.
 */
public final class EasyTracker {

    /**
     * Built with no context or tracking id, while the SDK's EasyTracker sets its tracker up from
     * the app's analytics.xml.
     */
    private static final Tracker sTracker = new Tracker();

    private EasyTracker() {
    }

    public static Tracker getTracker() {
        return sTracker;
    }
}

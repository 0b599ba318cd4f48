package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Crittercism's crash reporting library: only the members that the app calls.
 * Where the library sends a crash report to Crittercism, this writes it to the log under the tag
 * "Crittercism" and hands the crash on to the handler that was there before.
 */
public final class Crittercism {

    private static final String LOG_TAG = "Crittercism";

    private static String sAppId;

    private Crittercism() {
    }

    /**
     * Starts the crash reporting for the app id; the reports of an uncaught exception go to the log.
     */
    public static synchronized void init(Context context, String appId) {
        if (sAppId == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    Log.e(LOG_TAG, "crash report app=" + sAppId + " thread=" + thread.getName(), throwable);
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            });
        }
        sAppId = appId;
        Log.i(LOG_TAG, "init app=" + appId + " package=" + context.getPackageName());
    }
}

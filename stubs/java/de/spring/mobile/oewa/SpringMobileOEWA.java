package de.spring.mobile.oewa;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for spring's OEWA measurement library (SpringMobileOEWA), which has no Maven package:
 * only the members that the app calls. Where the library sends a measurement for the site, this
 * writes it to the log under the tag "SpringMobileOEWA".
 */
public class SpringMobileOEWA {

    private static final String LOG_TAG = "SpringMobileOEWA";

    private final String mSiteName;
    private final String mApplicationName;
    private boolean mDebug = false;

    public SpringMobileOEWA(String siteName, String applicationName, Context context) {
        mSiteName = siteName;
        mApplicationName = applicationName;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void commit(Map<String, Object> params) {
        Log.i(LOG_TAG, "commit site=" + mSiteName + " app=" + mApplicationName + " debug=" + mDebug + " "
                + new TreeMap<String, Object>(params));
    }
}

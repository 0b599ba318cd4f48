/*
 * Runs before any other component of the process is created, so AppConfig holds a context from its
 * first call on.
 */
package com.zenratra.keosklib;

import android.app.Application;

import com.zenratra.keosklib.util.AppConfig;

/**
 * The app's start, named in the manifest: gives AppConfig the application context before any
 * activity, service or receiver asks AppConfig.getInstance().
 */
public class KeoskApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.getInstance(this);
    }
}

package com.example.android.actionbarcompat;

import android.app.Activity;

/**
 * Stand-in for the ActionBarCompat sample's ActionBarActivity, which gives an action bar before
 * Honeycomb and the platform's action bar from Honeycomb on. The app's callers use only what
 * Activity has, so here it is a plain Activity (the platform's action bar).
 */
public abstract class ActionBarActivity extends Activity {
}

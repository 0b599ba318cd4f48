/*
 * Polls on a Handler until a callback reports a change. Each run passes the start values to the
 * callback, and while it answers false the runnable posts itself again after 50 ms. stop sets a
 * flag and removes queued posts. A run already past the flag check may post once more, and that
 * run then ends on the flag.
 */
package com.zenratra.keosklib.util;

import android.os.Handler;

/**
 * Runs until its callback tells that the watched values changed from their start values, posting
 * itself again on the handler while they have not. stop() ends it.
 */
public class ValueChangeRunnable<T> implements Runnable {

    private static final long RETRY_DELAY_MS = 50;

    public interface ValueChangeCallback<T> {
        /**
         * @return true when the values changed (and were handled), which ends the runnable
         */
        boolean valuesChanged(T... startValues);
    }

    private final Handler mHandler;
    private final ValueChangeCallback<T> mCallback;
    /**
     * Held by reference, so the callback gets the same array on every run.
     */
    private final T[] mStartValues;
    /**
     * Volatile so that a stop() called on another thread is seen by the next run.
     */
    private volatile boolean mStopped = false;

    public ValueChangeRunnable(Handler handler, ValueChangeCallback<T> callback, T[] startValues) {
        mHandler = handler;
        mCallback = callback;
        mStartValues = startValues;
    }

    @Override
    public void run() {
        // The callback is not called once stopped. A true answer ends the loop simply by not
        // posting again.
        if (!mStopped && !mCallback.valuesChanged(mStartValues)) {
            mHandler.postDelayed(this, RETRY_DELAY_MS);
        }
    }

    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(this);
    }
}

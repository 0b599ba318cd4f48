/*
 * Runs a task beside other tasks: executeOnThreadPool hands it to AsyncTask's shared thread pool
 * instead of the serial executor and returns the task itself, so a caller can chain calls on it.
 */
package com.zenratra.keosklib;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool instead of the serial executor.
 */
public abstract class AsyncTaskThreadPool<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Executes this task on AsyncTask's thread pool.
     *
     * @return this task, e.g. to wait for its result with get()
     */
    @SafeVarargs
    public final AsyncTaskThreadPool<Params, Progress, Result> executeOnThreadPool(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }
}

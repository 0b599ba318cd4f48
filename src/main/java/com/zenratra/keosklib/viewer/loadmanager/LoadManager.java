/*
 * Runs submitted Runnables on a fixed thread pool and keeps their Futures so that they can all be
 * cancelled at once. addTask drops finished Futures before it submits, and stopAllTasks cancels
 * the rest and empties the list. Both methods are synchronized, so they never interleave on the
 * shared list. The executor is left running after a stop, which is why later tasks are still
 * accepted.
 */
package com.zenratra.keosklib.viewer.loadmanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the viewer's loading tasks (opening and loading pages) on a fixed number of threads of its
 * own, so that they can be stopped together when the viewer is no longer visible.
 */
public class LoadManager {

    /** the number of threads of a load manager made without one */
    private static final int DEFAULT_THREAD_COUNT = 3;

    private final ExecutorService mExecutor;
    /** the tasks handed in and not finished when last looked at */
    private final List<Future<?>> mTasks = new ArrayList<Future<?>>();

    public LoadManager() {
        this(DEFAULT_THREAD_COUNT);
    }

    /**
     * @param threadCount how many tasks run at the same time; the others wait in turn
     */
    public LoadManager(int threadCount) {
        mExecutor = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Queues a task; it runs on one of this manager's threads.
     */
    public synchronized Future<?> addTask(Runnable task) {
        // Finished futures are dropped here so the list holds only pending or running work and
        // does not grow with every task ever added.
        final Iterator<Future<?>> tasks = mTasks.iterator();
        while (tasks.hasNext()) {
            if (tasks.next().isDone()) {
                tasks.remove();
            }
        }
        final Future<?> future = mExecutor.submit(task);
        mTasks.add(future);
        return future;
    }

    /**
     * Cancels every waiting task and interrupts the running ones; the manager takes new tasks
     * afterwards.
     */
    public synchronized void stopAllTasks() {
        for (Future<?> task : mTasks) {
            // true interrupts a task that is already running; a task that has not started yet is
            // cancelled and will never run.
            task.cancel(true);
        }
        mTasks.clear();
    }
}

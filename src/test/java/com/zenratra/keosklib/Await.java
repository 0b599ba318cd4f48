/*
 * Polls a test condition, draining the main looper before each check so that callbacks posted by
 * background work are delivered. It returns once the condition holds, sleeps 10 ms between rounds
 * and fails the test after about 10 seconds.
 */
package com.zenratra.keosklib;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Runs the main looper's posted work until a background result is there. */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no result within 10 s");
            }
            Thread.sleep(10);
        }
    }
}

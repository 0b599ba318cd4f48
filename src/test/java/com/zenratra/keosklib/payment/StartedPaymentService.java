/*
 * Takes the next service the application was asked to start and checks that it is the expected
 * payment service class. It then runs that service's onHandleIntent on the test thread through a
 * Robolectric controller, destroys the service and drains the main looper. Anything the service
 * posted back to the main thread has therefore run before the caller asserts. If no service was
 * started, the next intent is null and the helper fails on it.
 */
package com.zenratra.keosklib.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Runs the payment service that a call started, as its worker thread would. */
public final class StartedPaymentService {

    private StartedPaymentService() {
    }

    /** Runs the next started service, which must be the expected one, and returns its intent. */
    public static Intent run(Application app, Class<? extends AbstractPaymentService> expected) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ServiceController<? extends AbstractPaymentService> controller = Robolectric.buildService(expected, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        ShadowLooper.idleMainLooper();
        return intent;
    }
}

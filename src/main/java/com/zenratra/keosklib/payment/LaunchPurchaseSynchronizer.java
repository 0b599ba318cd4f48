/*
 * Starts a one-off purchase synchronization at launch. It first registers a receiver, then sends
 * the request. The receiver logs the outcome and unregisters itself on either the finished or the
 * failed answer. Both steps use the application context, so the registration outlives the
 * launching activity.
 */
package com.zenratra.keosklib.payment;

import android.content.Context;

import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;

/**
 * Synchronizes the purchases with the payment system at the app's launch. The launching activity
 * finishes right after the call, so the request and the receiver that waits for its answer use the
 * application context; the receiver goes once the answer is there.
 */
public final class LaunchPurchaseSynchronizer {

    private static final String LOG_TAG = LaunchPurchaseSynchronizer.class.getSimpleName();

    private LaunchPurchaseSynchronizer() {
    }

    public static void synchronizePurchases(Context context) {
        final Context applicationContext = context.getApplicationContext();
        // Registering before the request is sent means the answer cannot arrive while no receiver
        // is listening.
        PaymentDispatcher.registerBroadcastReceiver(applicationContext, new PaymentBroadcastReceiver() {
            @Override
            protected void onSynchronizePurchasesFinished(ArrayList<String> magazineIDs) {
                Log.i(LOG_TAG, "purchases synchronized: " + magazineIDs);
                // Each outcome callback removes the receiver, so repeated launches do not pile up
                // receivers on the application context.
                PaymentDispatcher.unregisterBroadcastReceiver(applicationContext, this);
            }

            @Override
            protected void onSynchronizePurchasesFailed(String errorMessage) {
                Log.w(LOG_TAG, "purchases not synchronized: " + errorMessage);
                PaymentDispatcher.unregisterBroadcastReceiver(applicationContext, this);
            }
        });
        PaymentDispatcher.synchronizePurchases(applicationContext);
    }
}

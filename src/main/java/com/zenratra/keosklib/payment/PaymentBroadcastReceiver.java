/*
 * Decodes each answer broadcast from a payment service. onReceive reads the common success flag
 * and error message, matches the intent's action against the response action strings, and calls
 * the matching callback with the extras that action carries. Most answers split into a finished
 * and a failed callback on the success flag, while purchase intents, start notices and billing
 * support pass straight through. All callbacks are empty, so a subclass overrides only what it
 * needs, as LaunchPurchaseSynchronizer does for synchronization.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives the answers of the payment services (Constants.PaymentResponseActions) and turns each
 * into its callback. Register it with PaymentDispatcher.registerBroadcastReceiver and override the
 * callbacks of the answers wanted; the others do nothing.
 */
public abstract class PaymentBroadcastReceiver extends BroadcastReceiver {

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // A missing success extra counts as failure, so an answer without it goes to the failed
        // callback.
        final boolean success = intent.getBooleanExtra(AbstractPaymentService.EXTRA_SUCCESS, false);
        // Null where the service sent no message; it is passed unchanged to every failed callback.
        final String errorMessage = intent.getStringExtra(AbstractPaymentService.EXTRA_ERROR_MESSAGE);
        final String action = intent.getAction();

        // Actions are compared as full strings from Constants. An action that matches none of them
        // is ignored without any callback.
        if (Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString().equals(action)) {
            // Billing support has no failed branch: the flag itself is the answer, and it is false
            // both for no support and for a missing flag.
            onBillingSupportedFinished(success);
        } else if (Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString().equals(action)) {
            if (success) {
                onPaymentSystemUserIDRetrievalFinished(intent.getStringExtra(AbstractPaymentService.EXTRA_PAYMENT_SYSTEM_USER_ID));
            } else {
                onPaymentSystemUserIDRetrievalFailed(errorMessage);
            }
        } else if (Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString().equals(action)) {
            if (success) {
                // The casts rely on the service having put an ArrayList and a HashSet. A
                // serializable extra of another type would throw ClassCastException here.
                onProductInfosRetrievalFinished(
                        (ArrayList<ProductInfoResult>) intent.getSerializableExtra(AbstractPaymentService.EXTRA_PRODUCT_INFO_RESULTS),
                        (HashSet<String>) intent.getSerializableExtra(AbstractPaymentService.EXTRA_INVALID_PRODUCT_IDS));
            } else {
                onProductInfosRetrievalFailed(errorMessage);
            }
        } else if (Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString().equals(action)) {
            // Delivered whatever the success flag says; a missing request code reads as 0.
            onPurchaseIntentReceived((PendingIntent) intent.getParcelableExtra(AbstractPaymentService.EXTRA_PURCHASE_INTENT),
                    intent.getIntExtra(AbstractPaymentService.EXTRA_REQUEST_CODE, 0));
        } else if (Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString().equals(action)) {
            // The magazine id is read before the branch, so both the finished and the failed
            // callback know which purchase the answer is about.
            final String magazineID = intent.getStringExtra(AbstractPaymentService.EXTRA_MAGAZINE_ID);
            if (success) {
                onPurchaseFinished(magazineID);
            } else {
                onPurchaseFailed(magazineID, errorMessage);
            }
        } else if (Constants.PaymentResponseActions.RESTORE_STARTED.getActionString().equals(action)) {
            onRestoreStarted();
        } else if (Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString().equals(action)) {
            if (success) {
                // Restore and synchronize answers carry their magazine ids under the same extra,
                // EXTRA_MAGAZINE_IDS.
                onRestoreFinished((ArrayList<String>) intent.getSerializableExtra(AbstractPaymentService.EXTRA_MAGAZINE_IDS));
            } else {
                onRestoreFailed(errorMessage);
            }
        } else if (Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString().equals(action)) {
            onSynchronizePurchasesStarted();
        } else if (Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString().equals(action)) {
            if (success) {
                onSynchronizePurchasesFinished((ArrayList<String>) intent.getSerializableExtra(AbstractPaymentService.EXTRA_MAGAZINE_IDS));
            } else {
                onSynchronizePurchasesFailed(errorMessage);
            }
        }
    }

    /**
     * @param billingSupported true where the store takes purchases on this device
     */
    protected void onBillingSupportedFinished(boolean billingSupported) {
    }

    /**
     * Receives the EXTRA_PAYMENT_SYSTEM_USER_ID extra, which is null where the intent lacks it.
     */
    protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
    }

    protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
    }

    /**
     * @param productInfoResults the products that the store sells, with their prices
     * @param invalidProductInfos the ids of the asked products that the store does not sell
     */
    protected void onProductInfosRetrievalFinished(ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidProductInfos) {
    }

    /**
     * Gets only the error message; no product lists are read on failure.
     */
    protected void onProductInfosRetrievalFailed(String errorMessage) {
    }

    /**
     * The store's purchase screen: start it for a result with the request code and pass the
     * result to PaymentDispatcher.handlePurchaseIntentResult.
     */
    protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
    }

    /**
     * @param magazineID the magazine bought, now kept as a purchase of the active user
     */
    protected void onPurchaseFinished(String magazineID) {
    }

    /**
     * The magazine id lets a receiver that started several purchases tell which one failed.
     */
    protected void onPurchaseFailed(String magazineID, String errorMessage) {
    }

    /**
     * Takes no data from the intent; the outcome comes with RESTORE_FINISHED.
     */
    protected void onRestoreStarted() {
    }

    /**
     * @param magazineIDs the magazines that the store reports as bought
     */
    protected void onRestoreFinished(ArrayList<String> magazineIDs) {
    }

    protected void onRestoreFailed(String errorMessage) {
    }

    /**
     * Takes no data from the intent; the outcome comes with SYNCHRONIZE_PURCHASES_FINISHED.
     */
    protected void onSynchronizePurchasesStarted() {
    }

    /**
     * @param magazineIDs the magazines that the store reports as bought
     */
    protected void onSynchronizePurchasesFinished(ArrayList<String> magazineIDs) {
    }

    /**
     * LaunchPurchaseSynchronizer overrides this and onSynchronizePurchasesFinished so that it can
     * unregister itself.
     */
    protected void onSynchronizePurchasesFailed(String errorMessage) {
    }
}

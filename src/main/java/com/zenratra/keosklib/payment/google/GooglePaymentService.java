/*
 * Runs a Google Play purchase in two steps linked by static state. startPurchase asks the billing
 * service for a buy intent, stores the magazine and product ids as pending, and hands the intent
 * out through sendPurchaseIntent. handlePurchaseIntentResult then takes and clears that pending
 * pair and confirms the purchase against the billing service's purchase list. Static fields keep
 * the pair between the two calls even across service instances, and the class lock keeps storing
 * and taking from interleaving. Only one purchase can be pending, because a second start
 * overwrites the first.
 */
package com.zenratra.keosklib.payment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The payment service of the provider GOOGLE, on Google Play's in-app billing. A purchase hands
 * the store's purchase screen to the activity (PURCHASE_INTENT_RECEIVED); its result comes back
 * through PaymentDispatcher.handlePurchaseIntentResult, and the purchase counts once the store
 * reports the product as bought. The magazine id goes with each purchase as its developer payload.
 */
public class GooglePaymentService extends AbstractPaymentService {

    /** The request code of the purchase screen. */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    /** The magazine and product of the purchase screen handed out last, till its result comes. */
    private static String sPendingMagazineID = null;
    private static String sPendingProductID = null;

    public GooglePaymentService() {
        super(GooglePaymentService.class.getSimpleName());
    }

    private InAppBillingService getBillingService() {
        // Looked up again by each method, with this service as the context.
        return InAppBillingService.getInstance(this);
    }

    @Override
    protected boolean isBillingSupported() {
        return getBillingService().isBillingSupported();
    }

    @Override
    protected String getPaymentSystemUserID() {
        return getBillingService().getUserId();
    }

    @Override
    protected Map<String, String> getPrices(List<String> productIDs) {
        return getBillingService().getSkuDetails(productIDs);
    }

    @Override
    protected void startPurchase(String magazineID, String productID, Constants.PurchaseType purchaseType) {
        // The magazine id goes in as the developer payload, which getPurchases later returns so
        // purchases can be mapped back to magazines.
        final Bundle buyIntent = getBillingService().getBuyIntent(productID, magazineID);
        final int responseCode = buyIntent.getInt(InAppBillingService.RESPONSE_CODE);
        // A product that is already owned ends as success without showing a purchase screen.
        if (responseCode == InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            finishPurchase(magazineID, null);
        } else if (responseCode != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            finishPurchase(magazineID, "product " + productID + " not available: response " + responseCode);
        } else {
            // The pending pair is set before the intent goes out, so the result cannot arrive
            // ahead of the pair it belongs to.
            synchronized (GooglePaymentService.class) {
                sPendingMagazineID = magazineID;
                sPendingProductID = productID;
            }
            sendPurchaseIntent((PendingIntent) buyIntent.getParcelable(InAppBillingService.BUY_INTENT), PURCHASE_REQUEST_CODE);
        }
    }

    @Override
    protected void handlePurchaseIntentResult(int requestCode, int resultCode, Intent data) {
        final String magazineID;
        final String productID;
        synchronized (GooglePaymentService.class) {
            // A result with another request code, or with nothing pending (for example a second
            // delivery of the same result), goes to the base class unchanged.
            if (requestCode != PURCHASE_REQUEST_CODE || sPendingMagazineID == null) {
                super.handlePurchaseIntentResult(requestCode, resultCode, data);
                return;
            }
            magazineID = sPendingMagazineID;
            productID = sPendingProductID;
            sPendingMagazineID = null;
            sPendingProductID = null;
        }
        // Any result other than RESULT_OK, including RESULT_CANCELED, fails the purchase without
        // asking the store.
        if (resultCode != Activity.RESULT_OK) {
            finishPurchase(magazineID, "purchase cancelled");
            return;
        }
        for (InAppBillingService.Purchase purchase : getBillingService().getPurchases()) {
            // Both the product and the payload must match, so an earlier purchase of the same
            // product for another magazine does not count.
            if (purchase.productId.equals(productID) && purchase.developerPayload.equals(magazineID)) {
                finishPurchase(magazineID, null);
                return;
            }
        }
        finishPurchase(magazineID, "product " + productID + " not bought");
    }

    @Override
    protected List<String> getPurchasedMagazineIDs() {
        final List<String> magazineIDs = new ArrayList<String>();
        for (InAppBillingService.Purchase purchase : getBillingService().getPurchases()) {
            magazineIDs.add(purchase.developerPayload);
        }
        return magazineIDs;
    }
}

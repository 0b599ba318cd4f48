package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenratra.standin.StoreData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, which the app would
 * bind to), not served by Maven Central: a plain object with only the calls that the app makes.
 * The store takes no payment: nothing is bought through it and it reports no purchases, except
 * those that a test's own call (addPurchase) gives it. Its products and prices are the lines
 * "google.PRODUCT_ID=PRICE" of the file that the setting store.products names.
 */
public final class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** A purchase that the store reports: the product and the developer payload given with it. */
    public static final class Purchase {
        public final String productId;
        public final String developerPayload;

        Purchase(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }
    }

    private static final List<Purchase> sPurchases = new ArrayList<Purchase>();

    private final Context mContext;

    private InAppBillingService(Context context) {
        mContext = context;
    }

    public static InAppBillingService getInstance(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    /** A test's own call: the store's user has bought the product with this payload. */
    public static synchronized void addPurchase(String productId, String developerPayload) {
        sPurchases.add(new Purchase(productId, developerPayload));
    }

    /** A test's own call: the store forgets the purchases given by addPurchase. */
    public static synchronized void clearPurchases() {
        sPurchases.clear();
    }

    public boolean isBillingSupported() {
        // Always true here, while the real service's isBillingSupported takes an API version,
        // package name and item type and answers with a response code.
        return true;
    }

    /** @return the id of the store's user on this device */
    public String getUserId() {
        return StoreData.userId(mContext, "google-");
    }

    /** @return the price of each of the products that the store sells, by product id */
    public Map<String, String> getSkuDetails(List<String> productIds) {
        return StoreData.prices("google", productIds);
    }

    /**
     * @return RESPONSE_CODE, and for a product on sale that the user does not own, BUY_INTENT: the
     *         store's purchase screen
     */
    public Bundle getBuyIntent(String productId, String developerPayload) {
        Bundle answer = new Bundle();
        if (!StoreData.sells("google", productId)) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        } else if (owns(productId, developerPayload)) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("productId", productId).putExtra("developerPayload", developerPayload);
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    /** @return the purchases of the store's user */
    public List<Purchase> getPurchases() {
        synchronized (InAppBillingService.class) {
            return new ArrayList<Purchase>(sPurchases);
        }
    }

    private boolean owns(String productId, String developerPayload) {
        for (Purchase purchase : getPurchases()) {
            // Google Play reports a product as owned by its id alone, but here the developer
            // payload must match too, so an owned product asked for with another payload gets a
            // buy intent.
            if (purchase.productId.equals(productId) && purchase.developerPayload.equals(developerPayload)) {
                return true;
            }
        }
        return false;
    }

}

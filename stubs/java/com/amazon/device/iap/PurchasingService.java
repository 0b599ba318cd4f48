package com.amazon.device.iap;

import android.content.Context;

import com.zenratra.standin.StoreData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Amazon's in-app purchasing (the Appstore SDK's PurchasingService), which needs the
 * Amazon Appstore on the device: only the calls that the app makes, answered at once instead of
 * through a listener. The store takes no payment: nothing is bought through it and it reports no
 * receipts, except those that a test's own call (addPurchase) gives it. Its products and prices
 * are the lines "amazon.SKU=PRICE" of the file that the setting store.products names.
 */
public final class PurchasingService {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED
    }

    /** A purchase that the store reports: the product and the payload given with it. */
    public static final class Receipt {
        public final String sku;
        public final String payload;

        Receipt(String sku, String payload) {
            this.sku = sku;
            this.payload = payload;
        }
    }

    private static final List<Receipt> sReceipts = new ArrayList<Receipt>();

    private PurchasingService() {
    }

    /** A test's own call: the store's user has bought the product with this payload. */
    public static synchronized void addPurchase(String sku, String payload) {
        sReceipts.add(new Receipt(sku, payload));
    }

    /** A test's own call: the store forgets the purchases given by addPurchase. */
    public static synchronized void clearPurchases() {
        sReceipts.clear();
    }

    /** @return the id of the store's user on this device */
    public static String getUserId(Context context) {
        return StoreData.userId(context, "amzn1.account.");
    }

    /** @return the price of each of the products that the store sells, by sku */
    public static Map<String, String> getProductData(Collection<String> skus) {
        return StoreData.prices("amazon", skus);
    }

    /**
     * The store's purchase: an unknown sku is invalid, an owned one already purchased, and any
     * other fails, since the store takes no payment.
     */
    public static RequestStatus purchase(String sku, String payload) {
        if (!StoreData.sells("amazon", sku)) {
            return RequestStatus.INVALID_SKU;
        }
        for (Receipt receipt : getPurchaseUpdates()) {
            // Amazon's purchase takes only the sku, but here a held receipt counts only when its
            // payload matches as well, so the same sku with another payload gives FAILED.
            if (receipt.sku.equals(sku) && receipt.payload.equals(payload)) {
                return RequestStatus.ALREADY_PURCHASED;
            }
        }
        return RequestStatus.FAILED;
    }

    /** @return the receipts of the store's user */
    public static synchronized List<Receipt> getPurchaseUpdates() {
        return new ArrayList<Receipt>(sReceipts);
    }

}

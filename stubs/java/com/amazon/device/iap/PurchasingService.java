package com.amazon.device.iap;

import android.content.Context;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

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
        String device = context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "amzn1.account." + UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the price of each of the products that the store sells, by sku */
    public static Map<String, String> getProductData(Collection<String> skus) {
        Properties products = products();
        Map<String, String> prices = new HashMap<String, String>();
        for (String sku : skus) {
            String price = products.getProperty("amazon." + sku);
            if (price != null) {
                prices.put(sku, price);
            }
        }
        return prices;
    }

    /**
     * The store's purchase: an unknown sku is invalid, an owned one already purchased, and any
     * other fails, since the store takes no payment.
     */
    public static RequestStatus purchase(String sku, String payload) {
        if (!products().containsKey("amazon." + sku)) {
            return RequestStatus.INVALID_SKU;
        }
        for (Receipt receipt : getPurchaseUpdates()) {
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

    private static Properties products() {
        Properties products = new Properties();
        String file = System.getProperty("store.products");
        if (file != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                products.load(reader);
            } catch (IOException e) {
                android.util.Log.w("PurchasingService", "no products: " + e);
            }
        }
        return products;
    }
}

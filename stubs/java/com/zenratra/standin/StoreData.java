package com.zenratra.standin;

import android.content.Context;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * What the store stand-ins (stubs/java: Google, Amazon, Samsung billing) share: their products
 * and prices, the lines "STORE.PRODUCT_ID=PRICE" of the file that the setting store.products
 * names, and the id of a store's user on this device.
 */
public final class StoreData {

    private StoreData() {
    }

    /** @return the price of each of the products that the store sells, by product id */
    public static Map<String, String> prices(String store, Collection<String> productIds) {
        Properties products = products();
        Map<String, String> prices = new HashMap<String, String>();
        for (String productId : productIds) {
            String price = products.getProperty(store + "." + productId);
            if (price != null) {
                prices.put(productId, price);
            }
        }
        return prices;
    }

    /** @return whether the store sells the product */
    public static boolean sells(String store, String productId) {
        return products().containsKey(store + "." + productId);
    }

    /** @return the id of the store's user on this device, made from the app and the device */
    public static String userId(Context context, String prefix) {
        String device = context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return prefix + UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8));
    }

    private static Properties products() {
        Properties products = new Properties();
        String file = System.getProperty("store.products");
        if (file != null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                products.load(reader);
            } catch (IOException e) {
                android.util.Log.w("StoreData", "no products: " + e);
            }
        }
        return products;
    }
}

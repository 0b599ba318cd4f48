package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.zenratra.standin.StoreData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Samsung's in-app purchase (Samsung IAP's IapHelper), which needs Samsung's store on
 * the device: only the calls that the app makes, answered at once instead of through a listener.
 * The store takes no payment: nothing is bought through it and it owns nothing for its user,
 * except what a test's own call (addPurchase) gives it. Its items and prices are the lines
 * "samsung.ITEM_ID=PRICE" of the file that the setting store.products names.
 */
public final class IapHelper {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    /** An item that the store's user owns: the item and the pass-through parameter given with it. */
    public static final class OwnedProduct {
        public final String itemId;
        public final String passThroughParam;

        OwnedProduct(String itemId, String passThroughParam) {
            this.itemId = itemId;
            this.passThroughParam = passThroughParam;
        }
    }

    private static final List<OwnedProduct> sOwned = new ArrayList<OwnedProduct>();

    private final Context mContext;

    private IapHelper(Context context) {
        mContext = context;
    }

    /**
     * Each call makes a new helper around the application context, whereas Samsung IAP's
     * getInstance keeps one helper and hands it back on later calls. The owned items still carry
     * over between helpers, since they sit in the static list.
     */
    public static IapHelper getInstance(Context context) {
        return new IapHelper(context.getApplicationContext());
    }

    /** A test's own call: the store's user has bought the item with this parameter. */
    public static synchronized void addPurchase(String itemId, String passThroughParam) {
        sOwned.add(new OwnedProduct(itemId, passThroughParam));
    }

    /** A test's own call: the store forgets the purchases given by addPurchase. */
    public static synchronized void clearPurchases() {
        sOwned.clear();
    }

    /** @return the id of the store's user on this device */
    public String getUserId() {
        return StoreData.userId(mContext, "samsung-");
    }

    /** @return the price of each of the items that the store sells, by item id */
    public Map<String, String> getProductsDetails(List<String> itemIds) {
        return StoreData.prices("samsung", itemIds);
    }

    /**
     * The store's payment: an unknown item does not exist, an owned one is already purchased, and
     * any other is cancelled, since the store takes no payment.
     *
     * @return one of the IAP_ codes
     */
    public int startPayment(String itemId, String passThroughParam) {
        if (!StoreData.sells("samsung", itemId)) {
            return IAP_ERROR_PRODUCT_DOES_NOT_EXIST;
        }
        for (OwnedProduct owned : getOwnedList()) {
            if (owned.itemId.equals(itemId) && owned.passThroughParam.equals(passThroughParam)) {
                return IAP_ERROR_ALREADY_PURCHASED;
            }
        }
        return IAP_PAYMENT_IS_CANCELED;
    }

    /** @return the items that the store's user owns */
    public List<OwnedProduct> getOwnedList() {
        synchronized (IapHelper.class) {
            return new ArrayList<OwnedProduct>(sOwned);
        }
    }

}

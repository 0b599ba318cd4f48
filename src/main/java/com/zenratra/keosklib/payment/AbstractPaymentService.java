/*
 * onHandleIntent matches the intent's action string and runs the request synchronously on the
 * IntentService worker thread, one intent at a time. Every reply is built by answer and sent by
 * send as a local broadcast. Its extras carry a success flag, an error message and the action's
 * results. Subclasses supply the store calls. A purchase ends either directly through
 * finishPurchase, or later, after sendPurchaseIntent and a HANDLE_PURCHASE_INTENT_RESULT request.
 * Purchase rows are written through the purchase DAO for the user active at the time of the
 * request.
 */
package com.zenratra.keosklib.payment;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.util.Log;

import database.Purchase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The base of the payment services. PaymentDispatcher starts the service of the configured
 * provider with one of the Constants.PaymentServiceActions and its Constants.PaymentServiceExtras;
 * the service runs the request against its store (the subclass) on its worker thread and answers
 * with a local broadcast of the matching Constants.PaymentResponseActions, which a
 * PaymentBroadcastReceiver turns into its callbacks. The purchases that the store reports are kept
 * in the purchase table for the active user.
 */
public abstract class AbstractPaymentService extends IntentService {

    private static final String LOG_TAG = AbstractPaymentService.class.getSimpleName();

    /**
     * Prefix of the reply extras. The extras below are package-private, so only classes of this
     * package read them by these names.
     */
    private static final String EXTRA_PREFIX = "com.zenratra.keosklib.payment.response.extra.";
    static final String EXTRA_SUCCESS = EXTRA_PREFIX + "SUCCESS";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String EXTRA_PAYMENT_SYSTEM_USER_ID = EXTRA_PREFIX + "PAYMENT_SYSTEM_USER_ID";
    static final String EXTRA_PRODUCT_INFO_RESULTS = EXTRA_PREFIX + "PRODUCT_INFO_RESULTS";
    static final String EXTRA_INVALID_PRODUCT_IDS = EXTRA_PREFIX + "INVALID_PRODUCT_IDS";
    static final String EXTRA_PURCHASE_INTENT = EXTRA_PREFIX + "PURCHASE_INTENT";
    static final String EXTRA_REQUEST_CODE = EXTRA_PREFIX + "REQUEST_CODE";
    static final String EXTRA_MAGAZINE_ID = EXTRA_PREFIX + "MAGAZINE_ID";
    static final String EXTRA_MAGAZINE_IDS = EXTRA_PREFIX + "MAGAZINE_IDS";

    /**
     * The error message for every request refused because isBillingSupported returns false.
     */
    private static final String BILLING_NOT_SUPPORTED = "billing not supported";

    /**
     * A product whose store information (its price) is asked for, with the magazine it is
     * offered for.
     */
    public static class ProductInfoQuery implements Serializable {
        /**
         * The query is Serializable so that a whole ArrayList of queries travels as one intent
         * extra.
         */
        private static final long serialVersionUID = 1L;

        public final String magazineID;
        public final String externalMagazineID;
        /**
         * Only productID is asked of the store; the magazine ids are carried back unchanged in the
         * ProductInfoResult.
         */
        public final String productID;
        public final Constants.PurchaseType purchaseType;

        public ProductInfoQuery(String magazineID, String externalMagazineID, String productID, Constants.PurchaseType purchaseType) {
            this.magazineID = magazineID;
            this.externalMagazineID = externalMagazineID;
            this.productID = productID;
            this.purchaseType = purchaseType;
        }
    }

    /**
     * What the store tells of a product.
     */
    public static class ProductInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String productID;
        /** the price as the store shows it, with its currency */
        public final String price;

        public ProductInfo(String productID, String price) {
            this.productID = productID;
            this.price = price;
        }
    }

    /**
     * The answer to a ProductInfoQuery that the store knows.
     */
    public static class ProductInfoResult implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String magazineID;
        public final String externalMagazineID;
        public final ProductInfo productInfo;

        public ProductInfoResult(String magazineID, String externalMagazineID, ProductInfo productInfo) {
            this.magazineID = magazineID;
            this.externalMagazineID = externalMagazineID;
            this.productInfo = productInfo;
        }
    }

    protected AbstractPaymentService(String name) {
        super(name);
    }

    /**
     * @return true where the store takes purchases on this device
     */
    protected abstract boolean isBillingSupported();

    /**
     * @return the store's id of the device's user, or null where it gives none
     */
    protected abstract String getPaymentSystemUserID();

    /**
     * @return the price of each of the products that the store sells, by product id
     */
    protected abstract Map<String, String> getPrices(List<String> productIDs);

    /**
     * Buys the product for the magazine at the store; the purchase ends with finishPurchase, here
     * or after the purchase intent's result.
     */
    protected abstract void startPurchase(String magazineID, String productID, Constants.PurchaseType purchaseType);

    /**
     * @return the ids of the magazines that the store reports as bought by its user
     */
    protected abstract List<String> getPurchasedMagazineIDs();

    /**
     * Handles the result of a purchase intent that this service sent with PURCHASE_INTENT_RECEIVED.
     * A service that sends none has no result to handle.
     */
    protected void handlePurchaseIntentResult(int requestCode, int resultCode, Intent data) {
        // The default only logs. A subclass that calls sendPurchaseIntent has to override this to
        // finish the purchase.
        Log.d(LOG_TAG, "no purchase intent of " + getClass().getSimpleName() + " for request " + requestCode);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions are compared as strings; a null action matches none and ends at the
        // unknown-action warning.
        final String action = intent.getAction();
        Log.d(LOG_TAG, getClass().getSimpleName() + ": " + action);
        if (Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString().equals(action)) {
            // The answer carries only the flag; no error message is sent when billing is
            // unsupported.
            final Intent answer = answer(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED, isBillingSupported(), null);
            send(answer);
        } else if (Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString().equals(action)) {
            final String userID = getPaymentSystemUserID();
            // Success means the store gave an id; on failure the id extra is null and an error
            // message explains why.
            final Intent answer = answer(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED, userID != null,
                    userID != null ? null : "no payment system user id");
            answer.putExtra(EXTRA_PAYMENT_SYSTEM_USER_ID, userID);
            send(answer);
        } else if (Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString().equals(action)) {
            // The sender must put an ArrayList of ProductInfoQuery under this extra; the cast is
            // not checked.
            @SuppressWarnings("unchecked")
            final ArrayList<ProductInfoQuery> queries = (ArrayList<ProductInfoQuery>) intent.getSerializableExtra(
                    Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString());
            retrieveProductInfos(queries);
        } else if (Constants.PaymentServiceActions.START_PURCHASE.getActionString().equals(action)) {
            final String magazineID = intent.getStringExtra(Constants.PaymentServiceExtras.MAGAZINE_ID.getExtraString());
            // Without billing, the purchase is answered as failed at once, so listeners still get
            // PURCHASE_FINISHED for this magazine.
            if (isBillingSupported()) {
                startPurchase(magazineID, intent.getStringExtra(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString()),
                        (Constants.PurchaseType) intent.getSerializableExtra(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString()));
            } else {
                finishPurchase(magazineID, BILLING_NOT_SUPPORTED);
            }
        } else if (Constants.PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString().equals(action)) {
            // Missing codes default to 0, and the data intent may be null.
            handlePurchaseIntentResult(
                    intent.getIntExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString(), 0),
                    intent.getIntExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString(), 0),
                    (Intent) intent.getParcelableExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString()));
        } else if (Constants.PaymentServiceActions.START_RESTORE.getActionString().equals(action)) {
            // A restore only adds the store's purchases as registered; a synchronization also
            // marks the others as not registered.
            bringInPurchases(Constants.PaymentResponseActions.RESTORE_STARTED, Constants.PaymentResponseActions.RESTORE_FINISHED, false);
        } else if (Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString().equals(action)) {
            bringInPurchases(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED,
                    Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED, true);
        } else {
            Log.w(LOG_TAG, "unknown payment service action: " + action);
        }
    }

    /**
     * Answers the queries of the products that the store sells with their prices; the ids of the
     * others are answered as invalid.
     */
    private void retrieveProductInfos(ArrayList<ProductInfoQuery> queries) {
        // The reply uses the same action whether billing works or not; EXTRA_SUCCESS tells the two
        // apart.
        if (!isBillingSupported()) {
            send(answer(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED, false, BILLING_NOT_SUPPORTED));
            return;
        }
        // All product ids go to the store in one getPrices call, in query order and with
        // duplicates kept.
        final List<String> productIDs = new ArrayList<String>();
        for (ProductInfoQuery query : queries) {
            productIDs.add(query.productID);
        }
        final Map<String, String> prices = getPrices(productIDs);
        final ArrayList<ProductInfoResult> results = new ArrayList<ProductInfoResult>();
        // A set, so a product queried for several magazines is listed as invalid only once.
        final HashSet<String> invalidProductIDs = new HashSet<String>();
        for (ProductInfoQuery query : queries) {
            // A product missing from the price map counts as invalid. Example: queries for
            // products a and b with prices {a: "1,99 €"} give one result for a and the invalid ids
            // {b}.
            final String price = prices.get(query.productID);
            if (price != null) {
                // Each valid query gives its own result, so one product queried for two magazines
                // yields two results.
                results.add(new ProductInfoResult(query.magazineID, query.externalMagazineID, new ProductInfo(query.productID, price)));
            } else {
                invalidProductIDs.add(query.productID);
            }
        }
        final Intent answer = answer(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED, true, null);
        // ArrayList and HashSet are Serializable, so both travel as serializable extras.
        answer.putExtra(EXTRA_PRODUCT_INFO_RESULTS, results);
        answer.putExtra(EXTRA_INVALID_PRODUCT_IDS, invalidProductIDs);
        send(answer);
    }

    /**
     * Restores or synchronizes: every magazine that the store reports as bought is kept as a
     * registered purchase of the active user. A synchronization also marks the user's other
     * purchases as not registered, since the store no longer reports them for its user.
     */
    private void bringInPurchases(Constants.PaymentResponseActions started, Constants.PaymentResponseActions finished, boolean synchronize) {
        // The started broadcast goes out before the billing check, so listeners always get a
        // started and finished pair.
        send(new Intent(started.getActionString()));
        if (!isBillingSupported()) {
            send(answer(finished, false, BILLING_NOT_SUPPORTED));
            return;
        }
        // Copied into an ArrayList, which the contains checks use and which is sent back as a
        // serializable extra.
        final ArrayList<String> magazineIDs = new ArrayList<String>(getPurchasedMagazineIDs());
        final PurchaseInterface purchases = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(this);
        // Every row read or written below belongs to the user active when the request runs.
        final int userID = DatabaseFacade.getActiveUserID(this);
        if (synchronize) {
            // Example: the store reports magazines 1 and 2, and the table holds 2 and 3 for the
            // user. Magazine 3 is written as not registered, then 1 and 2 are written as
            // registered.
            for (Purchase purchase : purchases.select(userID)) {
                if (!magazineIDs.contains(purchase.getMagId())) {
                    // The user's purchase of this magazine is written with the registered flag
                    // false.
                    purchases.insert(userID, purchase.getMagId(), false);
                }
            }
        }
        for (String magazineID : magazineIDs) {
            // Every store-reported magazine is written as registered, also those the table already
            // holds.
            purchases.insert(userID, magazineID, true);
        }
        final Intent answer = answer(finished, true, null);
        // The reply lists the magazines the store reported, not those marked as not registered.
        answer.putExtra(EXTRA_MAGAZINE_IDS, magazineIDs);
        send(answer);
    }

    /**
     * Ends a purchase: a bought magazine is kept as a registered purchase of the active user, and
     * PURCHASE_FINISHED tells the outcome.
     *
     * @param errorMessage null where the store reports the magazine as bought, else why not
     */
    protected final void finishPurchase(String magazineID, String errorMessage) {
        // Only a purchase with no error message is written to the purchase table.
        if (errorMessage == null) {
            DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(this)
                    .insert(DatabaseFacade.getActiveUserID(this), magazineID, true);
        } else {
            Log.i(LOG_TAG, "purchase of magazine " + magazineID + " failed: " + errorMessage);
        }
        // Success is exactly errorMessage == null, and the magazine id is sent in both cases.
        final Intent answer = answer(Constants.PaymentResponseActions.PURCHASE_FINISHED, errorMessage == null, errorMessage);
        answer.putExtra(EXTRA_MAGAZINE_ID, magazineID);
        send(answer);
    }

    /**
     * Hands the store's purchase screen to the activity, which starts it for a result and passes
     * the result to PaymentDispatcher.handlePurchaseIntentResult.
     */
    protected final void sendPurchaseIntent(PendingIntent purchaseIntent, int requestCode) {
        // This broadcast has no success or error extras: it is a step within the purchase, not its
        // end.
        final Intent answer = new Intent(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
        answer.putExtra(EXTRA_PURCHASE_INTENT, purchaseIntent);
        answer.putExtra(EXTRA_REQUEST_CODE, requestCode);
        send(answer);
    }

    /**
     * Every reply except the started and purchase-intent broadcasts is built here, so it carries
     * EXTRA_SUCCESS and EXTRA_ERROR_MESSAGE, the latter possibly null.
     */
    private static Intent answer(Constants.PaymentResponseActions action, boolean success, String errorMessage) {
        final Intent answer = new Intent(action.getActionString());
        answer.putExtra(EXTRA_SUCCESS, success);
        answer.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        return answer;
    }

    private void send(Intent answer) {
        // A local broadcast, so only receivers registered in this app's process get the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

/*
 * Runs every PaymentDispatcher request through each payment provider. It checks what comes back,
 * through a PaymentBroadcastReceiver that writes each answer as a line in mAnswers, and what lands
 * in the purchase table. Each dispatcher call is followed by StartedPaymentService.run with the
 * provider's service class, so answers arrive one request at a time and in order. The store SDK
 * classes keep purchases in static state: tests add to it with addPurchase and tearDown clears it.
 * Purchase rows belong to the user that initUser made active.
 */
package com.zenratra.keosklib.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.payment.amazon.AmazonPaymentService;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.payment.samsung.SamsungPaymentService;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One line per answer, in arrival order; the tests compare the whole list.
     */
    private final List<String> mAnswers = new ArrayList<String>();
    /**
     * Kept by onPurchaseIntentReceived so the test can check that an intent really came.
     */
    private PendingIntent mPurchaseIntent;

    /** Writes each answer down as a line. */
    private final PaymentBroadcastReceiver mReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onBillingSupportedFinished(boolean billingSupported) {
            mAnswers.add("billing " + billingSupported);
        }

        @Override
        protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
            // Logs only whether the id is longer than eight characters, so the line is the same
            // whatever id the provider returns.
            mAnswers.add("user id " + (paymentSystemUserID.length() > 8));
        }

        @Override
        protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
            mAnswers.add("no user id");
        }

        @Override
        protected void onProductInfosRetrievalFinished(ArrayList<ProductInfoResult> results, HashSet<String> invalid) {
            StringBuilder line = new StringBuilder("products");
            for (ProductInfoResult result : results) {
                // Each result is written as magazineID/externalID/productID=price, and the invalid
                // set ends the line in its toString form.
                line.append(' ').append(result.magazineID).append('/').append(result.externalMagazineID).append('/')
                        .append(result.productInfo.productID).append('=').append(result.productInfo.price);
            }
            mAnswers.add(line + " invalid " + invalid);
        }

        @Override
        protected void onProductInfosRetrievalFailed(String errorMessage) {
            mAnswers.add("no products");
        }

        @Override
        protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
            mPurchaseIntent = purchaseIntent;
            mAnswers.add("purchase intent " + requestCode);
        }

        @Override
        protected void onPurchaseFinished(String magazineID) {
            mAnswers.add("bought " + magazineID);
        }

        @Override
        protected void onPurchaseFailed(String magazineID, String errorMessage) {
            mAnswers.add("not bought " + magazineID);
        }

        @Override
        protected void onRestoreStarted() {
            mAnswers.add("restore started");
        }

        @Override
        protected void onRestoreFinished(ArrayList<String> magazineIDs) {
            // A TreeSet sorts the ids, so the line does not depend on the order the provider
            // reports them in.
            mAnswers.add("restored " + new TreeSet<String>(magazineIDs));
        }

        @Override
        protected void onRestoreFailed(String errorMessage) {
            mAnswers.add("restore failed");
        }

        @Override
        protected void onSynchronizePurchasesStarted() {
            mAnswers.add("sync started");
        }

        @Override
        protected void onSynchronizePurchasesFinished(ArrayList<String> magazineIDs) {
            mAnswers.add("synced " + new TreeSet<String>(magazineIDs));
        }

        @Override
        protected void onSynchronizePurchasesFailed(String errorMessage) {
            mAnswers.add("sync failed");
        }
    };

    @Before
    public void setUp() {
        AppConfig.getInstance(mApp);
        // Makes "app-one" the active user, whose purchase rows the tests read.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mApp, "app-one");
    }

    @After
    public void tearDown() {
        // The stores' purchases are static and would otherwise carry over into the next test.
        InAppBillingService.clearPurchases();
        PurchasingService.clearPurchases();
        IapHelper.clearPurchases();
    }

    private PurchaseInterface purchases() {
        return DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(mApp);
    }

    @Test
    public void eachCallReachesTheNamedProviderAndAnUnpaidStoreSellsNothing() {
        // Each row holds a provider, the service class the dispatcher should start for it, and the
        // price its first product reports. null marks NONE, whose service answers every request
        // with false or a failure.
        Object[][] providers = {
            {PaymentProvider.GOOGLE, GooglePaymentService.class, "0,89 €"},
            {PaymentProvider.AMAZON, AmazonPaymentService.class, "0,99 €"},
            {PaymentProvider.SAMSUNG, SamsungPaymentService.class, "0,99 €"},
            {PaymentProvider.NONE, DummyPaymentService.class, null},
        };
        // The second product is expected to be reported invalid, so only the first is priced.
        ArrayList<ProductInfoQuery> queries = new ArrayList<ProductInfoQuery>(Arrays.asList(
                new ProductInfoQuery("1010", "jolie-2014-10", "jolie.2014.10", PurchaseType.SINGLE_ISSUE),
                new ProductInfoQuery("1099", "jolie-2099-01", "jolie.2099.01", PurchaseType.SINGLE_ISSUE)));
        for (Object[] provider : providers) {
            @SuppressWarnings("unchecked")
            Class<? extends AbstractPaymentService> service = (Class<? extends AbstractPaymentService>) provider[1];
            AppConfig.getInstance().setPaymentProvider((PaymentProvider) provider[0]);
            // NONE still counts as a provider; only ALL_FREE does not, as the next test shows.
            assertTrue(PaymentDispatcher.hasPaymentProvider());
            mAnswers.clear();
            // Registered for each round and unregistered at its end, with the answers cleared
            // first, so every round's list stands alone.
            PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver);

            PaymentDispatcher.checkBillingSupported(mApp);
            StartedPaymentService.run(mApp, service);
            PaymentDispatcher.getPaymentSystemUserID(mApp);
            StartedPaymentService.run(mApp, service);
            PaymentDispatcher.getProductInformation(mApp, queries);
            StartedPaymentService.run(mApp, service);
            PaymentDispatcher.startPurchase(mApp, "1010", "jolie-2014-10", "jolie.2014.10", "Jolie Octobre 2014", 0, 7, PurchaseType.SINGLE_ISSUE);
            StartedPaymentService.run(mApp, service);
            // Only this provider answers startPurchase with a purchase intent. Its line is removed
            // so that all providers share one expected list, and the result is fed back under
            // PURCHASE_REQUEST_CODE, which then gives "not bought 1010".
            if (service == GooglePaymentService.class) {
                // the store's purchase screen closes: with RESULT_OK, yet the unpaid store reports nothing bought
                assertEquals("purchase intent " + GooglePaymentService.PURCHASE_REQUEST_CODE, mAnswers.remove(mAnswers.size() - 1));
                assertTrue(mPurchaseIntent != null);
                PaymentDispatcher.handlePurchaseIntentResult(mApp, GooglePaymentService.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
                StartedPaymentService.run(mApp, service);
            }
            PaymentDispatcher.restorePurchases(mApp);
            StartedPaymentService.run(mApp, service);
            PaymentDispatcher.synchronizePurchases(mApp);
            StartedPaymentService.run(mApp, service);
            PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);

            // Real providers succeed with empty restores; NONE fails each request, while
            // startPurchase gives "not bought" for every provider.
            List<String> expected = provider[2] != null
                    ? Arrays.asList("billing true", "user id true",
                            "products 1010/jolie-2014-10/jolie.2014.10=" + provider[2] + " invalid [jolie.2099.01]",
                            "not bought 1010", "restore started", "restored []", "sync started", "synced []")
                    : Arrays.asList("billing false", "no user id", "no products", "not bought 1010",
                            "restore started", "restore failed", "sync started", "sync failed");
            assertEquals(provider[0].toString(), expected, mAnswers);
            // No request in the round stores a purchase.
            assertTrue(purchases().select(DatabaseFacade.getActiveUserID(mApp)).isEmpty());
        }
    }

    @Test
    public void allFreeStartsNoServiceAndRegistersNoReceiver() {
        // With ALL_FREE there is no provider: no request starts a service and the receiver is not
        // registered.
        AppConfig.getInstance().setPaymentProvider(PaymentProvider.ALL_FREE);
        assertFalse(PaymentDispatcher.hasPaymentProvider());
        PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver);
        PaymentDispatcher.checkBillingSupported(mApp);
        PaymentDispatcher.getPaymentSystemUserID(mApp);
        PaymentDispatcher.getProductInformation(mApp, new ArrayList<ProductInfoQuery>());
        PaymentDispatcher.startPurchase(mApp, "1010", "jolie-2014-10", "jolie.2014.10", "Jolie", 0, 7, PurchaseType.SINGLE_ISSUE);
        PaymentDispatcher.handlePurchaseIntentResult(mApp, GooglePaymentService.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
        PaymentDispatcher.restorePurchases(mApp);
        PaymentDispatcher.synchronizePurchases(mApp);
        LaunchPurchaseSynchronizer.synchronizePurchases(mApp);
        assertNull(shadowOf(mApp).getNextStartedService());

        // Had the receiver been registered, this broadcast would log "restore started"; the empty
        // list proves that registerBroadcastReceiver did nothing.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(
                new Intent(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString()));
        ShadowLooper.idleMainLooper();
        PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);
        assertTrue(mAnswers.isEmpty());
    }

    @Test
    public void aPurchaseThatATestSetsIsStoredForTheActiveUserAndComesBackOnSynchronize() {
        AppConfig.getInstance().setPaymentProvider(PaymentProvider.GOOGLE);
        int user = DatabaseFacade.getActiveUserID(mApp);
        purchases().insert(user, "1012", true);       // bought earlier, no longer reported by the store
        // Makes the store report the product for 1011 as already owned.
        InAppBillingService.addPurchase("jolie.2014.11", "1011");
        PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver);

        // owned already: the purchase finishes at once
        PaymentDispatcher.startPurchase(mApp, "1011", "jolie-2014-11", "jolie.2014.11", "Jolie", 0, 7, PurchaseType.SINGLE_ISSUE);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        // bought on the store's screen: counts once the store reports it; another request code is not its result
        PaymentDispatcher.startPurchase(mApp, "1010", "jolie-2014-10", "jolie.2014.10", "Jolie", 0, 7, PurchaseType.SINGLE_ISSUE);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        // Added after the purchase intent, as if the user had bought it on the store's screen.
        InAppBillingService.addPurchase("jolie.2014.10", "1010");
        // Request code 1 is not the purchase request, so it produces no answer.
        PaymentDispatcher.handlePurchaseIntentResult(mApp, 1, Activity.RESULT_OK, null);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        PaymentDispatcher.handlePurchaseIntentResult(mApp, GooglePaymentService.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        // Both purchases are stored as registered for the active user.
        assertTrue(purchases().select(user, "1010").getRegistered());
        assertTrue(purchases().select(user, "1011").getRegistered());

        // at launch: the store's purchases come back, the one it no longer reports is not registered
        LaunchPurchaseSynchronizer.synchronizePurchases(mApp);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        // 1012 is in the table but not reported by the store, so the launch synchronization marks
        // it unregistered.
        assertFalse(purchases().select(user, "1012").getRegistered());
        assertTrue(purchases().select(user, "1011").getRegistered());
        PaymentDispatcher.restorePurchases(mApp);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);
        // The launch synchronization also reports through the receiver ("sync started", "synced"),
        // and both lists hold only what the store reports.
        assertEquals(Arrays.asList("bought 1011", "purchase intent " + GooglePaymentService.PURCHASE_REQUEST_CODE,
                "bought 1010", "sync started", "synced [1010, 1011]", "restore started", "restored [1010, 1011]"), mAnswers);

        // another user has bought nothing
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mApp, "app-two");
        // Purchase rows are per user, so the newly active user has none.
        assertTrue(purchases().select(DatabaseFacade.getActiveUserID(mApp)).isEmpty());
    }
}

/*
 * Runs the purchase calls against a StandInServer; each test registers print-subscription and
 * promo codes through MagazineProductsRoute and then inspects them. The pak() and promo() helpers
 * store the device id in the private preferences and run one code call with an Outcome listener.
 * They wait until the call finished or aborted, so each test reads that call's callbacks as a
 * single comma-separated string. products() does the same for the product list, with an ApiResult
 * that keeps either the response or the abort. setUp resets the app token and the payment
 * provider, because both live in the shared AppConfig and one test changes the provider.
 */
package com.zenratra.keosklib.serverapi.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionMagazineApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionResponseListener;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductItem;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.serverapi.promo.PromoCodeActivationApiCall;
import com.zenratra.keosklib.serverapi.promo.PromoCodeResponseListener;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.MagazineProductsRoute;
import com.zenratra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The calls of the purchase popup against the stand-in server: products, print subscription and promo codes. */
@RunWith(RobolectricTestRunner.class)
public class SaleApiCallsTest {

    private StandInServer mServer;
    private Context mContext;

    /** The callbacks that a code call made, in order, each as "name:message". */
    static class Outcome implements PrintAboConnectionResponseListener, PromoCodeResponseListener,
            AbstractGenericAPICall.GenericApiCallListener<Void> {
        /**
         * Entries are joined with commas, and a message, when there is one, follows a colon:
         * success followed by finished with 204 gives success,finished:204.
         */
        final StringBuilder calls = new StringBuilder();
        /**
         * Set only by the finished and aborted callbacks, which are what the helpers wait for; in
         * the expected strings the code-specific callback comes before them.
         */
        volatile boolean done;
        /**
         * Holds the flag from the last onCodeAlreadyAssigned callback and stays false if there was
         * none.
         */
        boolean reassignAllowed;

        private void add(String call, String message) {
            calls.append(calls.length() == 0 ? "" : ",").append(call).append(message == null ? "" : ":" + message);
        }

        @Override public void onSuccess() { add("success", null); }
        @Override public void onOperationFailed(String m) { add("failed", m); }
        @Override public void onResourceNotFound(String m) { add("notFound", m); }
        @Override public void onTryAgainLater(String m) { add("later", m); }
        @Override public void onCodeInvalidForMagazine(String m) { add("invalid", m); }
        @Override public void onMaxReadersReached(String m) { add("maxReaders", m); }

        @Override
        public void onCodeAlreadyAssigned(String m, boolean allowed) {
            reassignAllowed = allowed;
            add("assigned", m);
        }

        @Override
        public void onCallFinished(String url, Void response, int statusCode) {
            add("finished", String.valueOf(statusCode));
            done = true;
        }

        @Override
        public void onCallAborted(String url, boolean cancelled, int statusCode, String message) {
            add("aborted", statusCode + " " + message);
            done = true;
        }

        @Override public void onCallNeedsToBeSentAgain(String url) { add("again", null); }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        AppConfig.getInstance(mContext).setAppToken("app-token-1");
        // Reset for every test because one test switches the shared AppConfig to ALL_FREE.
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        mServer = StandInServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void onDevice(String uuid) {
        // uuidKey is the device id that the calls send; the server records it as a print code's
        // udid or among a promo code's readers.
        mContext.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit().putString("uuidKey", uuid).commit();
    }

    private Outcome pak(String device, String extMagId, String code, String param, boolean reassign) throws Exception {
        onDevice(device);
        Outcome outcome = new Outcome();
        PrintAboConnectionMagazineApiCall call = new PrintAboConnectionMagazineApiCall(mContext, extMagId, code, param, reassign);
        call.setPrintAboConnResponseListener(outcome);
        // Both listeners are the same Outcome, so the code result and the final status end up in
        // one string.
        call.setListener(outcome);
        call.executeOnThreadPool();
        Await.until(() -> outcome.done);
        return outcome;
    }

    private Outcome promo(String device, String extMagId, String code, String param) throws Exception {
        onDevice(device);
        Outcome outcome = new Outcome();
        PromoCodeActivationApiCall call = new PromoCodeActivationApiCall(mContext, extMagId, code, param);
        call.setPromoCodeResponseListener(outcome);
        call.executeOnThreadPool();
        Await.until(() -> outcome.done);
        return outcome;
    }

    private ApiResult products(String magazineId) throws Exception {
        // Built around the magazine id. When the call is not aborted, the response must hand back
        // this very instance, which the assertion below checks by identity.
        CoverItem item = new CoverItem(magazineId, 7, "Jolie", null, 17, 0, 0, "", "", "", "", "");
        ApiResult result = new ApiResult();
        MagazineProductsApiCall call = new MagazineProductsApiCall(mContext, item);
        call.setListener(result);
        call.executeOnThreadPool();
        // Both fields are volatile because the worker thread sets them while this thread polls.
        Await.until(() -> result.response != null || result.abort != null);
        assertTrue(result.response == null || result.response.getCoverItem() == item);
        return result;
    }

    static class ApiResult implements AbstractGenericAPICall.GenericApiCallListener<MagazineProductsResponse> {
        volatile MagazineProductsResponse response;
        volatile String abort;

        @Override
        public void onCallFinished(String url, MagazineProductsResponse r, int statusCode) {
            response = r;
        }

        @Override
        public void onCallAborted(String url, boolean cancelled, int statusCode, String message) {
            // Formatted as the status, a space and the message, so an unknown magazine reads 404
            // no magazine 9999.
            abort = statusCode + " " + message;
        }

        @Override public void onCallNeedsToBeSentAgain(String url) { }
    }

    @Test
    public void aMagazineForSaleHasItsProductsPrintSubscriptionAndPromoCode() throws Exception {
        MagazineProductsResponse jolie = products("1010").response;
        MagazineProductItem single = jolie.getProducts().get(0);
        // The product fields are joined with spaces so they can be compared in one assertion.
        assertEquals("jolie.2014.10 single_issue Jolie Octobre 2014 1",
                single.getProduct_id() + " " + single.getType() + " " + single.getName() + " " + single.getQuantity());
        MagazineProductItem abo = jolie.getProducts().get(1);
        assertEquals("jolie.abo.12 autorenewable-subscription 12 6101",
                abo.getProduct_id() + " " + abo.getType() + " " + abo.getQuantity() + " " + abo.getSubscriptionId());
        assertSame(MagazineProductsApiCall.SubscriptionType.VOLUME, abo.getSubscriptionType());
        assertEquals("Jolie Print", jolie.getExtsub().getName());
        assertEquals("Postcode", jolie.getExtsub().getCodeParamName());
        assertEquals("https://localhost/subscribe/jolie", jolie.getExtsub().getWebButtonUrl());
        // Jolie's promo code has no parameter name, while the second group's code asks for a PIN.
        assertNull(jolie.getPromoCode().getCodeParamName());
        // Print subscriptions count as enabled while the provider is GOOGLE, as set in setUp.
        assertTrue(AbstractGenericPrintAboConnApiCall.isPrintAboEnabled());

        // a group without a subscription or print offer: the single issue and the promo code only
        MagazineProductsResponse maison = products("2005").response;
        assertEquals(1, maison.getProducts().size());
        assertEquals("maison.2014.05", maison.getProducts().get(0).getProduct_id());
        assertNull(maison.getExtsub());
        assertEquals("PIN", maison.getPromoCode().getCodeParamName());

        // not for sale: nothing to buy; unknown: the call is aborted with the server's message
        MagazineProductsResponse free = products("1001").response;
        // A free magazine answers without products, print offer or promo code instead of aborting.
        assertTrue(free.getProducts() == null && free.getExtsub() == null && free.getPromoCode() == null);
        assertEquals("404 no magazine 9999", products("9999").abort);

        // no print subscriptions in an app where all is free
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.ALL_FREE);
        assertTrue(!AbstractGenericPrintAboConnApiCall.isPrintAboEnabled());
    }

    @Test
    public void aPrintSubscriptionCodeConnectsOnlyWhereRegisteredAndMovesOnlyWithReassign() throws Exception {
        // Before any code is registered, the server refuses the code with 403 and the
        // invalid-for-magazine callback.
        String invalid = "invalid:the code is not valid for this magazine,finished:403";
        assertEquals(invalid, pak("device-1", "jolie-2014-10", "P-100", "75001", false).calls.toString());

        // Registers P-100 for the jolie group with parameter 75001 and lets it move between
        // devices. The returned entry's udid changes as calls succeed, so it shows which device
        // holds the code after each step.
        MagazineProductsRoute.PrintAboCode code =
                MagazineProductsRoute.registerPrintAboCode(mServer, "jolie", "P-100", "75001", true);
        // P-200 is called without a parameter and may not be moved.
        MagazineProductsRoute.registerPrintAboCode(mServer, "jolie", "P-200", null, false);
        // wrong parameter, another group's magazine: refused
        assertEquals(invalid, pak("device-1", "jolie-2014-10", "P-100", "75002", false).calls.toString());
        // maison-2014-05 belongs to another group than the code's jolie group.
        assertEquals(invalid, pak("device-1", "maison-2014-05", "P-100", "75001", false).calls.toString());
        // The refused attempts connected the code to no device.
        assertNull(code.udid);

        assertEquals("success,finished:204", pak("device-1", "jolie-2014-10", "P-100", "75001", false).calls.toString());
        assertEquals("device-1", code.udid);

        // another device: already assigned, and may be moved; with reassign it moves
        Outcome taken = pak("device-2", "jolie-2014-11", "P-100", "75001", false);
        assertEquals("assigned:the code is connected to another device,finished:409", taken.calls.toString());
        assertTrue(taken.reassignAllowed);
        assertEquals("device-1", code.udid);
        assertEquals("success,finished:204", pak("device-2", "jolie-2014-11", "P-100", "75001", true).calls.toString());
        assertEquals("device-2", code.udid);

        // a code that may not move stays, reassign or not
        pak("device-1", "jolie-2014-10", "P-200", null, false);
        // Even when it asks to reassign, the second device is told the code is assigned and may
        // not move.
        Outcome fixed = pak("device-2", "jolie-2014-10", "P-200", null, true);
        assertTrue(fixed.calls.toString().startsWith("assigned:") && !fixed.reassignAllowed);
        assertEquals("device-1", MagazineProductsRoute.printAboCodes(mServer).get("P-200").udid);

        // no code, unknown magazine, no server
        assertEquals("failed:missing parameter code,finished:400", pak("device-1", "jolie-2014-10", "", null, false).calls.toString());
        assertEquals("notFound:no magazine nope,finished:404", pak("device-1", "nope", "P-200", null, false).calls.toString());
        mServer.stop();
        // With no server only the abort arrives, with status 0 and no code-specific callback.
        assertEquals("aborted:0 The server could not be reached", pak("device-1", "jolie-2014-10", "P-200", null, false).calls.toString());
        // Restarted so that tearDown has a server to stop.
        mServer = StandInServer.start();
    }

    @Test
    public void aPromoCodeActivatesOnlyWhereRegisteredAndForItsNumberOfReaders() throws Exception {
        assertEquals("invalid:the code is not valid for this magazine,finished:403",
                promo("device-1", "maison-2014-05", "SPRING", "1234").calls.toString());

        // SPRING is registered for the maison group with PIN 1234 and room for two readers.
        MagazineProductsRoute.PromoCode code = MagazineProductsRoute.registerPromoCode(mServer, "maison", "SPRING", "1234", 2);
        assertTrue(promo("device-1", "maison-2014-05", "SPRING", "9999").calls.toString().startsWith("invalid:"));
        assertTrue(promo("device-1", "jolie-2014-10", "SPRING", "1234").calls.toString().startsWith("invalid:"));

        assertEquals("success,finished:204", promo("device-1", "maison-2014-05", "SPRING", "1234").calls.toString());
        // Another issue on the same device succeeds without taking a second reader place; the
        // readers list below holds device-1 only once.
        assertEquals("success,finished:204", promo("device-1", "maison-2014-06", "SPRING", "1234").calls.toString());
        assertEquals("success,finished:204", promo("device-2", "maison-2014-05", "SPRING", "1234").calls.toString());
        // The third distinct device is refused with 409 and the max-readers callback.
        assertEquals("maxReaders:the code has reached its number of readers,finished:409",
                promo("device-3", "maison-2014-05", "SPRING", "1234").calls.toString());
        // Sorted before comparing, so the order in which the server stores readers does not
        // matter.
        assertEquals(Arrays.asList("device-1", "device-2"), code.readers.stream().sorted().toList());

        // no code: aborted with the server's message; no server
        assertEquals("aborted:400 missing parameter code", promo("device-1", "maison-2014-05", "", null).calls.toString());
        mServer.stop();
        assertEquals("aborted:0 The server could not be reached", promo("device-1", "maison-2014-05", "SPRING", null).calls.toString());
        mServer = StandInServer.start();
    }
}

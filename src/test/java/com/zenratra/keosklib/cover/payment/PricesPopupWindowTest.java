/*
 * Drives a prices popup on a Robolectric activity against a StandInServer and the Google payment
 * service. Each test builds the popup from a products response fetched for magazine 1010. It
 * answers the popup's product query by running the started service, then clicks rows. Payment
 * callbacks land in mAnswers through a receiver registered in setUp, so asserting the list's text
 * checks both which callbacks came and in what order. The tests move the payment flow forward with
 * one StartedPaymentService.run call for each started service they expect.
 */
package com.zenratra.keosklib.cover.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.StartedPaymentService;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.MagazineProductsRoute;
import com.zenratra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The prices popup on an activity: store prices, a purchase, and a print subscription code. */
@RunWith(RobolectricTestRunner.class)
public class PricesPopupWindowTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in callback order; tests compare its toString, such as "[purchase
     * screen, not bought 1010]".
     */
    private final List<String> mAnswers = new ArrayList<String>();
    private StandInServer mServer;
    private Activity mActivity;

    /**
     * Each callback appends a short line with the magazine id or ids, so one list holds the whole
     * sequence the dispatcher delivered.
     */
    private final PaymentBroadcastReceiver mReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
            mAnswers.add("purchase screen");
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
        protected void onSynchronizePurchasesFinished(ArrayList<String> magazineIDs) {
            mAnswers.add("synced " + magazineIDs);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The first AppConfig call passes the application, and the provider line after it uses the
        // no-argument getInstance, so these two lines keep this order.
        AppConfig.getInstance(mApp).setAppToken("app-token-1");
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        // Creates and activates a user for app id app-one; the purchase check in the first test
        // reads the purchases of this active user.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mApp, "app-one");
        // Stores device-1 under uuidKey; the print subscription test expects a reassigned code to
        // end up with this udid.
        mApp.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit().putString("uuidKey", "device-1").commit();
        mServer = StandInServer.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered on the application and unregistered in tearDown, so no receiver from a
        // finished test stays registered.
        PaymentDispatcher.registerBroadcastReceiver(mApp, mReceiver);
    }

    @After
    public void tearDown() {
        PaymentDispatcher.unregisterBroadcastReceiver(mApp, mReceiver);
        mServer.stop();
    }

    /** The products of magazine 1010 (for sale) as the cover manager gets them. */
    private MagazineProductsResponse products() throws Exception {
        // The 7 passed here is the value later checked, as the string "7", in the purchase's owner
        // id extra.
        CoverItem item = new CoverItem("1010", 7, "Jolie%20Octobre%202014", null, 17, 19922944, 1412640000L, "",
                "https://localhost/clientapi/v1/groups/7/magazines/1010/cover.png?size=small", "", "", "");
        item.setMagazineExternalId("jolie-2014-10");
        // A one-element array lets the anonymous listener hand its response back, since a captured
        // local must be effectively final.
        final MagazineProductsResponse[] answer = new MagazineProductsResponse[1];
        MagazineProductsApiCall call = new MagazineProductsApiCall(mApp, item);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsResponse>() {
            @Override
            public void onCallFinished(String url, MagazineProductsResponse response, int statusCode) {
                answer[0] = response;
            }

            @Override
            public void onCallAborted(String url, boolean cancelled, int statusCode, String message) {
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        // The call runs on a pool thread and Await.until blocks until the listener has stored a
        // response; onCallAborted stores nothing, so an abort never fills the slot.
        call.executeOnThreadPool();
        Await.until(() -> answer[0] != null);
        return answer[0];
    }

    /** Shows the popup and answers its product query from the store; the rows show after the fade. */
    private PricesPopupWindow showPopup() throws Exception {
        PricesPopupWindow popup = new PricesPopupWindow(mActivity, products(), 600, 800);
        popup.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Running the service the popup started answers its product query; the action check makes
        // sure that this first started service is the product info request.
        Intent query = StartedPaymentService.run(mApp, GooglePaymentService.class);
        assertEquals(Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString(), query.getAction());
        // Advances the main looper by one second so the fade ends and the rows are in place before
        // the caller reads them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return popup;
    }

    /**
     * Casts the view found by id to TextView, so the id must name a TextView inside the given row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theRowsShowTheStorePricesAndAPurchaseGoesToTheUnpaidStore() throws Exception {
        PricesPopupWindow popup = showPopup();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.prices_list);
        ListAdapter rows = list.getAdapter();
        // the single issue and the subscription with their Google prices, then the PAK and promo rows
        assertEquals(4, rows.getCount());
        // The title is read from the popup's own view, not from a row, and shows the item's title
        // with %20 turned into spaces.
        assertEquals("Jolie Octobre 2014", text(popup.getContentView(), R.id.list_magazine_title));
        assertEquals("This issue for 0,89 €", text(rows.getView(0, null, list), R.id.price_details_text));
        assertEquals("Jolie: 12 issues for 8,99 €", text(rows.getView(1, null, list), R.id.price_details_text));
        assertEquals("Already a subscriber to the printed Jolie?", text(rows.getView(2, null, list), R.id.print_abo_text));
        assertEquals("Got a promo code?", text(rows.getView(3, null, list), R.id.prices_promo_code_text));

        // a purchase of the single issue: the popup closes, the store shows its screen and reports nothing bought
        rows.getView(0, null, list).findViewById(R.id.purchase_button).performClick();
        // The click closes the popup at once; the purchase request waits as the next started
        // service.
        assertFalse(popup.isShowing());
        Intent purchase = StartedPaymentService.run(mApp, GooglePaymentService.class);
        // The product id sent has dots where the external id set in products() has hyphens.
        assertEquals("jolie.2014.10", purchase.getStringExtra(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString()));
        assertEquals(Constants.PurchaseType.SINGLE_ISSUE,
                purchase.getSerializableExtra(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString()));
        assertEquals("7", purchase.getStringExtra(Constants.PaymentServiceExtras.OWNER_ID.getExtraString()));
        // A RESULT_OK with no result data; after the next service run, the receiver reports a
        // failure for 1010 after the purchase screen.
        PaymentDispatcher.handlePurchaseIntentResult(mApp, GooglePaymentService.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        assertEquals("[purchase screen, not bought 1010]", mAnswers.toString());
        // The failed purchase leaves nothing in the purchase table for the active user created in
        // setUp.
        assertTrue(DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(mApp)
                .select(DatabaseFacade.getActiveUserID(mApp)).isEmpty());

        // the subscription goes to the store as one
        popup = showPopup();
        list = (ListView) popup.getContentView().findViewById(R.id.prices_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.purchase_button).performClick();
        assertEquals(Constants.PurchaseType.SUBSCRIPTION, StartedPaymentService.run(mApp, GooglePaymentService.class)
                .getSerializableExtra(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString()));
    }

    /** Clicks through the PAK dialog: past the web offer to the form, where it enters the code. */
    private void enterPak(PricesPopupWindow popup, String code, String postcode) {
        ListView list = (ListView) popup.getContentView().findViewById(R.id.prices_list);
        // Row 2 is the print subscription row, whose button opens the PAK dialog.
        list.getAdapter().getView(2, null, list).findViewById(R.id.print_abo_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens on the web offer; the first action click moves to the form with the
        // code and postcode fields.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pak_web_layout_module).getVisibility());
        dialog.findViewById(R.id.pak_action_button).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pak_optional_params_layout_module).getVisibility());
        assertEquals("Postcode", ((TextView) dialog.findViewById(R.id.pak_param_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.pak_code_edit_text)).setText(code);
        ((EditText) dialog.findViewById(R.id.pak_param_edit_text)).setText(postcode);
        // The second action click submits the code and the dialog closes at once; the outcome
        // comes later, so callers wait for it.
        dialog.findViewById(R.id.pak_action_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPrintSubscriptionCodeOfAnotherDeviceIsMovedHereOnReassign() throws Exception {
        // Registers P-100 for jolie with postcode 75001 on the server; the returned object holds
        // the code's udid, which the server changes on reassign.
        MagazineProductsRoute.PrintAboCode code = MagazineProductsRoute.registerPrintAboCode(mServer, "jolie", "P-100", "75001", true);
        // A device other than device-1 from setUp, so entering this code leads to the reassign
        // dialog.
        code.udid = "device-2";
        PricesPopupWindow popup = showPopup();

        // an unknown code is refused and the popup stays
        enterPak(popup, "P-999", "75001");
        Await.until(() -> "the code is not valid for this magazine".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(popup.isShowing());
        // A refused code leaves the registered one where it was.
        assertEquals("device-2", code.udid);

        // the registered code is connected to another device: the reassign dialog moves it here
        enterPak(popup, "P-100", "75001");
        // The reassign dialog appears only after the server has replied; the wait ends once the
        // latest dialog has the reassign button.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.print_abo_reassign_button) != null);
        AlertDialog reassign = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("the code is connected to another device",
                ((TextView) reassign.findViewById(R.id.print_abo_connection_error_text_view)).getText().toString());
        reassign.findViewById(R.id.print_abo_reassign_button).performClick();
        // Reassigning closes the popup; udid then reads device-1, the uuid stored in setUp.
        Await.until(() -> !popup.isShowing());
        assertEquals("device-1", code.udid);
        // The field is read directly; it is back to false once the reassign has finished.
        assertFalse(popup.mCodeReassign);

        // connected: the purchases are synchronized with the store
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        assertEquals("[synced []]", mAnswers.toString());
        // No other service was started after the synchronization.
        assertNull(shadowOf(mApp).getNextStartedService());
    }
}

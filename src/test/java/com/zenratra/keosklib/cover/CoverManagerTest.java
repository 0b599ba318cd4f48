/*
 * Exercises CoverManagerActionBar against the StandInServer. It covers the paged cover flow, the
 * selected magazine's info and button, the prices popup and purchase flow, the category of
 * downloaded magazines, and the intents sent to the viewer. setUp selects the LIVE server, a
 * non-branded app with the GOOGLE payment provider and mounted external storage. It also gives
 * Robolectric a real MagazineDownloadService binder for the cover manager's bind. Each test waits
 * for the cover list before it asserts, and covers() renders a page of the flow as one string so
 * that its contents are compared in a single assertion.
 */
package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.payment.PricesPopupWindow;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.StartedPaymentService;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineViewerAbstract;
import com.zenratra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        Util.selectServer(Util.ServerNames.LIVE);
        AppConfig.getInstance(mApp).setIsBrandedApp(false);
        AppConfig.getInstance().setPaymentProvider(Constants.PaymentProvider.GOOGLE);
        // External storage is reported as mounted to the cover manager and the download service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the cover manager binds the download service
        MagazineDownloadService service = Robolectric.buildService(MagazineDownloadService.class).create().get();
        // Maps the service's component to this instance's binder, so a bind from the activity
        // reaches it.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MagazineDownloadService.class), service.onBind(null));
        mServer = StandInServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Starts the cover manager and waits for its cover list. */
    private CoverManagerActionBar start(Intent intent) throws Exception {
        CoverManagerActionBar activity = Robolectric.buildActivity(CoverManagerActionBar.class, intent).setup().get();
        Gallery gallery = (Gallery) activity.findViewById(R.id.cover_flow_view);
        // The adapter fills only after the list comes from the server, so a count of zero means it
        // is still loading.
        Await.until(() -> gallery.getAdapter().getCount() > 0);
        return activity;
    }

    /** The magazine of each item of the cover flow, "<" and ">" for the back and forward buttons. */
    private static String covers(CoverManagerActionBar activity) {
        Gallery gallery = (Gallery) activity.findViewById(R.id.cover_flow_view);
        StringBuilder covers = new StringBuilder();
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            // A fresh view for each position; a null CoverItem marks a navigation item.
            CoverItem item = ((CoverItemView) gallery.getAdapter().getView(i, null, gallery)).getCoverItem();
            // Null items are navigation: position 0 with more items after it is "<" and any other
            // is ">". A first page of 15 covers ends in ">", and "< 1002 2001 1001" starts with
            // back.
            covers.append(item != null ? item.getMagId() : i == 0 && i < gallery.getAdapter().getCount() - 1 ? "<" : ">")
                    .append(' ');
        }
        return covers.toString().trim();
    }

    private static String text(CoverManagerActionBar activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the item of the cover flow. */
    private static void tap(CoverManagerActionBar activity, int position) {
        Gallery gallery = (Gallery) activity.findViewById(R.id.cover_flow_view);
        // performItemClick runs the flow's item listener as a tap would; idle then runs what the
        // listener posts.
        gallery.performItemClick(gallery.getAdapter().getView(position, null, gallery), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCoverListIsShownFifteenAPageWithBackAndForwardAndTheSelectedMagazinesInfo() throws Exception {
        CoverManagerActionBar activity = start(new Intent());
        // Fifteen covers, then the forward item at position 15.
        assertEquals("1012 2006 1011 1010 2005 1009 1008 2004 1007 1006 2003 1005 1004 2002 1003 >", covers(activity));
        assertEquals("Jolie Décembre 2014", text(activity, R.id.magazine_title_text));
        // The first cover is selected and is for sale, so its button offers to buy.
        assertEquals(activity.getString(R.string.buy_btn), text(activity, R.id.magazine_download_button));

        Gallery gallery = (Gallery) activity.findViewById(R.id.cover_flow_view);
        // Selecting position 5, magazine 1009, moves the info panel to it; that magazine is free,
        // so the button offers a download.
        gallery.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jolie Septembre 2014", text(activity, R.id.magazine_title_text));
        assertTrue(text(activity, R.id.magazine_details_text).endsWith(" / 16 Pages / 18 MB"));
        assertEquals(activity.getString(R.string.download_btn), text(activity, R.id.magazine_download_button));

        // Tapping forward pages on: the last page holds back plus the three remaining covers, and
        // its first cover becomes selected.
        tap(activity, 15);
        assertEquals("< 1002 2001 1001", covers(activity));
        assertEquals("Jolie Février 2014", text(activity, R.id.magazine_title_text));
        // Back returns to the first page and selects its first cover again.
        tap(activity, 0);
        assertEquals("1012", covers(activity).substring(0, 4));
        assertEquals("Jolie Décembre 2014", text(activity, R.id.magazine_title_text));

        // a tap on a magazine for sale shows its prices
        shadowOf(mApp).clearStartedServices();
        // The started services were cleared just above, so the payment runs below see only this
        // flow's requests; tapping the selected cover that is for sale opens the prices popup once
        // its data arrives.
        tap(activity, 0);
        Await.until(() -> shadowOf(mApp).getLatestPopupWindow() instanceof PricesPopupWindow);
        PopupWindow prices = shadowOf(mApp).getLatestPopupWindow();
        assertEquals("Jolie Décembre 2014",
                ((TextView) prices.getContentView().findViewById(R.id.list_magazine_title)).getText().toString());
        // Buy on its single issue: the store's screen comes back and the unpaid store reports nothing bought
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        // Lets the popup take in what the payment service returned before its rows are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView rows = (ListView) prices.getContentView().findViewById(R.id.prices_list);
        // The first row is the single issue, and its purchase button starts the buy flow.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.purchase_button).performClick();
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        // Passes the store screen's result straight back with the request code the activity used,
        // as when the user comes back from it.
        activity.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
        // This run reports the purchase, and the latest toast shows that it failed.
        StartedPaymentService.run(mApp, GooglePaymentService.class);
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        // a free one is downloaded, and then read
        gallery.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Downloads the selected free magazine; once it is on the device the button turns to read.
        activity.findViewById(R.id.magazine_download_button).performClick();
        Await.until(() -> activity.getString(R.string.read_btn).equals(text(activity, R.id.magazine_download_button)));
        assertEquals("Jolie Septembre 2014", text(activity, R.id.magazine_title_text));
    }

    @Test
    public void theDownloadCategoryListsTheMagazinesOnTheDeviceWhichOpenInTheViewer() throws Exception {
        int user = DatabaseFacade.getActiveUserID(mApp);
        // Records two downloads for the active user before the start; the download category shows
        // only these.
        DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mApp).insert(user, "1009", 1000);
        DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mApp).insert(user, "2003", 1000);
        CoverManagerActionBar activity = start(new Intent());

        Button category = (Button) activity.findViewById(R.id.name_of_category);
        // Switches to the download category: the flow holds just the two downloaded ids and no
        // navigation items.
        category.performClick();
        assertEquals("1009 2003", covers(activity));
        assertEquals("Jolie Septembre 2014", text(activity, R.id.magazine_title_text));
        assertEquals(activity.getString(R.string.read_btn), text(activity, R.id.magazine_download_button));

        tap(activity, 0);
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        // The viewer is started for a result so that its close action comes back through
        // onActivityResult.
        assertEquals(MagazineViewerAbstract.REQUEST_ACTION_ON_CLOSE, viewer.requestCode);
        assertEquals("1009", viewer.intent.getStringExtra("magId"));
        // With no resume point kept, the viewer opens at page 1, and a downloaded magazine goes
        // with forSale false.
        assertEquals(1, viewer.intent.getIntExtra("page", -1));
        assertFalse(viewer.intent.getBooleanExtra("forSale", true));
        // reopened at the resume point that the viewer kept
        MagazineViewerAbstract.setPreferencesMagPage(activity, "1009", 6);
        tap(activity, 0);
        assertEquals(6, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("page", -1));

        category.performClick();
        // Toggling again shows the full first page: 15 covers plus forward makes 16 items.
        assertEquals(16, ((Gallery) activity.findViewById(R.id.cover_flow_view)).getAdapter().getCount());
    }

    @Test
    public void aDeepLinkOpensItsMagazineAtItsPageAndTheViewersAnswerShowsPricesOrRestores() throws Exception {
        // The extras as CoverManagerStartup passes them from a link: the external id, and the page
        // as a string.
        CoverManagerActionBar activity = start(new Intent().putExtra("mag_ext_id", "jolie-2014-10").putExtra("page", "4"));
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MagazineViewerAbstract.REQUEST_ACTION_ON_CLOSE, viewer.requestCode);
        // The external id resolves to magazine 1010, and the string page becomes the int 4 below.
        assertEquals("1010", viewer.intent.getStringExtra("magId"));
        assertEquals("Jolie Octobre 2014", viewer.intent.getStringExtra("magTitle"));
        assertEquals(4, viewer.intent.getIntExtra("page", -1));
        assertEquals(7, viewer.intent.getIntExtra("owner", -1));
        // for sale and not bought: the viewer shows the teaser
        assertEquals(Boolean.TRUE, viewer.intent.getExtras().get("forSale"));
        assertNull(viewer.intent.getExtras().get("purchaseRegistered"));
        // The deep link starts the viewer only once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // the teaser closes asking for the products: the prices of that magazine
        Intent products = new Intent().putExtra(MagazineViewerAbstract.ACTION_ON_CLOSE_EXTRA, MagazineViewerAbstract.ACTION_SHOW_PRODUCTS)
                .putExtra(MagazineViewerAbstract.MAG_ID_EXTRA, "1010");
        // receiveResult delivers the answer through onActivityResult with the viewer's request
        // code.
        shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, products);
        Await.until(() -> shadowOf(mApp).getLatestPopupWindow() instanceof PricesPopupWindow);
        PopupWindow prices = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(prices.isShowing());
        assertEquals("Jolie Octobre 2014",
                ((TextView) prices.getContentView().findViewById(R.id.list_magazine_title)).getText().toString());

        // or for a restore
        shadowOf(mApp).clearStartedServices();
        // A restore answer makes the activity start the payment service with START_RESTORE, which
        // is the next started service after the clear above.
        shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, new Intent()
                .putExtra(MagazineViewerAbstract.ACTION_ON_CLOSE_EXTRA, MagazineViewerAbstract.ACTION_SHOW_RESTORE));
        assertEquals(Constants.PaymentServiceActions.START_RESTORE.getActionString(),
                shadowOf(mApp).getNextStartedService().getAction());
    }
}

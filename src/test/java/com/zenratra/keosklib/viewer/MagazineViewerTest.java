/*
 * Drives the magazine viewer activity under Robolectric. Page files and database rows are written
 * the way a download leaves them, then MagazineViewerActionBar is started with the cover manager's
 * intent. The tests check paging, the page counter, the stored resume page, rendering, sharing,
 * offline reading and the purchase prompts of teasers. open() waits until the content has loaded
 * or an alert appeared, then runs the main looper so the first jump is done, and it keeps each
 * controller in mViewers for tearDown to close. Helpers read the options menu and the pager's
 * current fragment, and walk view trees to find page views and the objects laid over the pages.
 */
package com.zenratra.keosklib.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.magelements.MuPDFCore;
import com.zenratra.keosklib.magelements.MuPDFPageView;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MagazineViewerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Every viewer started by open(), closed in start order by tearDown.
     */
    private final List<ActivityController<?>> mViewers = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        Util.selectServer(Util.ServerNames.LIVE);
        // Makes the config singleton with a context, before any no-argument getInstance call in
        // the viewer or the tests.
        AppConfig.getInstance(mContext);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sets up the database user whose ID getActiveUserID later gives to the download and
        // purchase rows the tests insert.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mContext, "viewer-test");
    }

    /** Closes the viewers, so that their page views let the renderer go. */
    @After
    public void tearDown() {
        for (ActivityController<?> viewer : mViewers) {
            // Each controller goes through pause, stop and destroy, in the order the activity
            // lifecycle requires.
            viewer.pause().stop().destroy();
        }
    }

    /** The intent that the cover manager starts the viewer with. */
    private Intent intent(String magId, int page, boolean forSale, Boolean purchaseRegistered) {
        final Intent intent = MagazineViewerAbstract.getMagazineViewerIntent(mContext);
        intent.putExtra("magId", magId);
        intent.putExtra("externalMagId", "ext-" + magId);
        intent.putExtra("magTitle", "Jolie " + magId);
        // The owner is added as an Integer extra. The external ID and title are derived from
        // magId, so later checks such as the share text can be predicted from the ID alone.
        intent.putExtra("owner", Integer.valueOf(7));
        intent.putExtra("page", page);
        intent.putExtra("forSale", Boolean.valueOf(forSale));
        // Leaving the extra out altogether is a case of its own. The offline and for-sale cases
        // pass null, while the bought-but-unregistered case passes FALSE.
        if (purchaseRegistered != null) {
            intent.putExtra("purchaseRegistered", purchaseRegistered);
        }
        return intent;
    }

    /** Leaves the page files {page}.pdf in the magazine's folder, as the download does. */
    private void pageFiles(String magId, int... pages) throws Exception {
        final File folder = Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAGAZINE, magId));
        for (int page : pages) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, page + ".pdf"))) {
                // Each file holds only a PDF header line. Whether a page's file exists decides
                // whether a page view is made for that page, as the offline test shows for page 2.
                out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    /** Starts the viewer and waits until its content is there (and the first jump done) or an alert. */
    private MagazineViewerActionBar open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, and makes it visible,
        // before the wait begins.
        final ActivityController<MagazineViewerActionBar> controller =
                Robolectric.buildActivity(MagazineViewerActionBar.class, intent).setup();
        final MagazineViewerActionBar viewer = controller.get();
        mViewers.add(controller);
        // Polls until either the content object is set or an alert is shown, so a failed load also
        // ends the wait.
        Await.until(() -> viewer.getMagazineContent() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        // Runs the work posted to the main thread, such as the jump to the intent's start page.
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    /** The viewer's action bar menu. */
    private static Menu menu(Activity viewer) {
        // Read by reflection from the activity's mOptionsMenu field, because the tests need the
        // exact menu the activity built.
        return ReflectionHelpers.getField(viewer, "mOptionsMenu");
    }

    /** The page counter: the title of the jump-to-page item. */
    private static String counter(Activity viewer) {
        return menu(viewer).findItem(R.id.magazine_viewer_page_jump).getTitle().toString();
    }

    private static DoublePageFragment shown(MagazineViewerAbstract viewer) {
        // Takes the fragment from the adapter's fragment list at the pager's current item index.
        final MagazinePagerAdapter adapter =
                (MagazinePagerAdapter) ((ViewPager) viewer.findViewById(R.id.viewPager)).getAdapter();
        return (DoublePageFragment) adapter.getFragments().get(viewer.getPagerCurrentItem());
    }

    /** The views of a type in the view's tree, in drawing order. */
    private static <T> List<T> find(View view, Class<T> type, List<T> found) {
        // A matching view is not searched further, so views of the same type nested inside a match
        // are not collected.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<MuPDFPageView> pageViews(MagazineViewerAbstract viewer) {
        // Only the page views of the double page on view, found in drawing order.
        return find(shown(viewer).getView(), MuPDFPageView.class, new ArrayList<MuPDFPageView>());
    }

    @Test
    @Config(qualifiers = "land")
    public void aDownloadedMagazineIsReadInDoublePages() throws Exception {
        pageFiles("1001", 1, 2, 3, 4, 5, 6, 7, 8);
        // A concurrent set, because the listener can be called on a rendering thread while the
        // test thread polls the set.
        final Set<Integer> rendered = ConcurrentHashMap.newKeySet();
        final MuPDFCore.MuPDFCoreRenderingListener renderings = new MuPDFCore.MuPDFCoreRenderingListener() {
            @Override
            public void onRenderingFinished(int docID, int renderTaskID, Bitmap bitmap, int pageW, int pageH,
                    int patchX, int patchY, int patchW, int patchH, float scale, boolean isTransparentPDF,
                    ArrayList<Rect> textRectList, ArrayList<Rect> imageRectList) {
                rendered.add(docID);
            }

            @Override
            public void onRenderingEntireFinished(int docID, int renderTaskID, Bitmap bitmap) {
            }
        };
        // Registered on MuPDFCore for everyone, so finally removes it again to keep later tests
        // free of it.
        MuPDFCore.addListener(renderings);
        final StandInServer server = StandInServer.start();
        try {
            // Page 4 of a free magazine whose purchase is registered. The title's ä and & must
            // come out encoded in the share link below.
            final MagazineViewerActionBar viewer = open(intent("1001", 4, false, Boolean.TRUE)
                    .putExtra("magTitle", "M\u00e4dchen & Co"));
            assertEquals(8, viewer.getMagazineContent().getPageCount());
            // pages 4 and 5 share pager item 2 (the cover is alone on item 0)
            assertEquals(2, viewer.getPagerCurrentItem());
            // The counter reads 'left - right/total' for two pages and 'page/total' for a single
            // one.
            assertEquals("4 - 5/8", counter(viewer));

            // both pages are drawn through their page views
            Await.until(() -> {
                final List<MuPDFPageView> views = pageViews(viewer);
                return views.size() == 2 && rendered.contains(views.get(0).getDocID())
                        && rendered.contains(views.get(1).getDocID());
            });
            Await.until(() -> viewer.findViewById(R.id.page_loading_progress).getVisibility() == View.GONE);
            // The stored resume page is the left page of the double page on view.
            assertEquals(4, MagazineViewerAbstract.getPreferencesMagPage(mContext, "1001"));
            // the double page's view made again (a pager detaches and attaches it): its pages
            // with scenes (up to page 5 of 1001) are counted once
            final DoublePageFragment pages45 = shown(viewer);
            // Lists the pages of this double page that have scenes. Detaching and attaching
            // recreates the fragment's view, and the list must still hold two entries afterwards,
            // not four.
            assertEquals(Arrays.asList(4, 5), pages45.getScenesArray());
            viewer.getSupportFragmentManager().beginTransaction().detach(pages45).commit();
            viewer.getSupportFragmentManager().executePendingTransactions();
            viewer.getSupportFragmentManager().beginTransaction().attach(pages45).commit();
            viewer.getSupportFragmentManager().executePendingTransactions();
            assertEquals(Arrays.asList(4, 5), pages45.getScenesArray());

            // the jump field of the action bar
            Shadows.shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_page_jump);
            final View jump = menu(viewer).findItem(R.id.magazine_viewer_page_jump).getActionView();
            ((EditText) jump.findViewById(R.id.action_jump_edit)).setText("7");
            jump.findViewById(R.id.action_jump_button).performClick();
            ShadowLooper.idleMainLooper();
            // Items are {1}, {2, 3}, {4, 5}, {6, 7}, {8}, so a page p above 1 sits on item p / 2.
            // For 7 that is 7 / 2 = 3, whose left page, 6, is what gets stored.
            assertEquals(3, viewer.getPagerCurrentItem());
            assertEquals("6 - 7/8", counter(viewer));
            assertEquals(6, MagazineViewerAbstract.getPreferencesMagPage(mContext, "1001"));
            // pages without scenes: looking up a scene finds none and goes on
            shown(viewer).simulateDoubleTap(counter(viewer));

            // the cover alone, and a page past the end of a free magazine: the last double page
            assertTrue(viewer.jumpToMagazinePage(1));
            ShadowLooper.idleMainLooper();
            assertEquals("1/8", counter(viewer));
            // A jump past the end returns false but still moves to the last double page, page 8
            // alone. It shows no alert, because this magazine is not for sale.
            assertFalse(viewer.jumpToMagazinePage(12));
            ShadowLooper.idleMainLooper();
            assertEquals("8/8", counter(viewer));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());

            // shared in the kiosk: a link with the encoded title
            AppConfig.getInstance().setIsInKeosk(true);
            // Sharing starts a wrapping intent, so the share intent itself is taken from its
            // EXTRA_INTENT.
            Shadows.shadowOf(viewer).clickMenuItem(R.id.magazine_viewer_share_button);
            final Intent share = Shadows.shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://www.magazine-reader.example/read/ext-1001/epaper-M%C3%A4dchen_%26_Co",
                    share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Resets the kiosk flag even on failure, because the AppConfig singleton outlives this
            // test.
            AppConfig.getInstance().setIsInKeosk(false);
            MuPDFCore.removeListener(renderings);
            server.stop();
        }
    }

    @Test
    public void aJumpToTheFacingPageMovesTheDoublePage() throws Exception {
        // portrait, pages with no objects on them: nothing else lays the double page out again
        pageFiles("1001", 4, 5);
        final StandInServer server = StandInServer.start();
        try {
            final MagazineViewerActionBar viewer = open(intent("1001", 4, false, Boolean.TRUE));
            // The first child of the page scroller is the content that slides. Its x before the
            // jump is the reference point.
            final View content = find(shown(viewer).getView(), ZoomScrollView.class,
                    new ArrayList<ZoomScrollView>()).get(0).getChildAt(0);
            final float leftPageX = content.getX();
            assertTrue(viewer.jumpToMagazinePage(5));
            ShadowLooper.idleMainLooper();
            assertEquals("5/8", counter(viewer));
            // In portrait only one page of 4 - 5 shows at a time. Jumping to the facing page 5
            // must slide the content left and lower its x.
            assertTrue(content.getX() < leftPageX);
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineTheStoredCopyIsRead() throws Exception {
        // as the download leaves a magazine: its content XML in the database, the download
        // record and the page files (here without page 2's)
        final String xml = "<magazine id=\"3001\" ownerId=\"7\" groupId=\"610\" pageCount=\"3\">"
                + "<settings startWith2Pages=\"1\"/><pages><page id=\"1\"/><page id=\"2\"/><page id=\"3\"/>"
                + "</pages><backObjects><objects><object type=\"link\"/><object type=\"contentbox\"><objects>"
                + "<object type=\"video\"/></objects></object></objects></backObjects></magazine>";
        // Of the insert's values, 610, 7 and 3 match the XML's groupId, ownerId and pageCount.
        DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext)
                .insert(0, 610, "3001", xml.getBytes(StandardCharsets.UTF_8), 7, 3, 0);
        // Recorded for the same user that initUser set up, so the viewer finds the download for
        // 3001.
        DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(mContext)
                .insert(DatabaseFacade.getActiveUserID(mContext), "3001", 1000);
        pageFiles("3001", 1, 3);

        // No server runs in this test, so the content must come from the database and the files
        // alone. The purchaseRegistered extra is left out.
        final MagazineViewerActionBar viewer = open(intent("3001", 1, false, null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, viewer.getMagazineContent().getPageCount());
        // portrait: one page of the double page 1 - 2 at a time
        assertEquals(0, viewer.getPagerCurrentItem());
        assertEquals("1/3", counter(viewer));
        assertTrue(viewer.jumpToMagazinePage(2));
        ShadowLooper.idleMainLooper();
        // startWith2Pages pairs 1 with 2, so the items are {1, 2} and {3}. Page 2 is therefore
        // still on item 0, with only the counter and the stored page changing.
        assertEquals(0, viewer.getPagerCurrentItem());
        assertEquals("2/3", counter(viewer));
        assertEquals(2, MagazineViewerAbstract.getPreferencesMagPage(mContext, "3001"));
        // page 2 has no file: only page 1 is shown through a page view
        Await.until(() -> pageViews(viewer).size() == 1
                && viewer.findViewById(R.id.page_loading_progress).getVisibility() == View.GONE);
        // the objects behind the pages cover the double page: the link under the pages, the
        // content box (open, its video shown) over them
        final View pages = find(shown(viewer).getView(), DoublePageLayout.class, new ArrayList<DoublePageLayout>()).get(0);
        final ViewGroup frame = (ViewGroup) pages.getParent();
        final MagazineElement link = find(frame, MagazineElement.class, new ArrayList<MagazineElement>()).get(0);
        final MagazineContentBox box = find(frame, MagazineContentBox.class, new ArrayList<MagazineContentBox>()).get(0);
        assertTrue(frame.indexOfChild(link) < frame.indexOfChild(pages));
        assertTrue(frame.indexOfChild(box) > frame.indexOfChild(pages));
        final int pageWidth = DoublePageLayout.getPageSize(mContext.getResources().getConfiguration()).x;
        // The link spans the whole double page: twice the page width, starting at the left edge.
        assertEquals(2 * pageWidth, link.getLayoutParams().width);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) link.getLayoutParams()).leftMargin);
        // The box's first child, its video, is visible, because the content box starts open.
        assertEquals(View.VISIBLE, box.getChildAt(0).getVisibility());

        assertTrue(viewer.jumpToMagazinePage(3));
        ShadowLooper.idleMainLooper();
        // Page 3 is alone on item 1, since the magazine has only 3 pages.
        assertEquals(1, viewer.getPagerCurrentItem());
        assertEquals("3/3", counter(viewer));
        // page 3 alone on the left: the objects moved along to its double page
        assertTrue(find(shown(viewer).getView(), MagazineElement.class, new ArrayList<MagazineElement>()).contains(link));

        // neither on the server nor stored: the viewer says so and closes
        final MagazineViewerActionBar missing = open(intent("3999", 1, false, null));
        // open() returned once this alert appeared, because it accepts an alert in place of
        // content.
        final AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.internet_connection_lost_message),
                Shadows.shadowOf(alert).getMessage().toString());
        // Confirming the alert is what finishes the viewer.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(missing.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void theEndOfATeaserAsksToBuyOrRestore() throws Exception {
        pageFiles("1010", 1, 2, 3, 4);
        // A purchase of 1011 for the active user, not yet registered. The last part of the test
        // opens 1011 as bought but unregistered.
        DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(mContext)
                .insert(DatabaseFacade.getActiveUserID(mContext), "1011", false);
        final StandInServer server = StandInServer.start();
        try {
            // for sale: the teaser, its first 4 pages on pager items {1}, {2, 3}, {4}
            final MagazineViewerActionBar viewer = open(intent("1010", 1, true, null));
            // Only the teaser's 4 pages are in the content.
            assertEquals(4, viewer.getMagazineContent().getPageCount());
            // Page 4 is the teaser's last page, so reaching it raises no prompt.
            assertTrue(viewer.jumpToMagazinePage(4));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            // pulling against the end of the last item {4} asks to buy
            ViewPager.OnPageChangeListener pager = ReflectionHelpers.getField(
                    ReflectionHelpers.getField(viewer, "mMagazinePager"), "mOnPageChangeListener");
            // Two zero-offset scroll callbacks on item 2, which holds page 4, act as pulling
            // against the end of the last item.
            pager.onPageScrolled(2, 0f, 0);
            pager.onPageScrolled(2, 0f, 0);
            AlertDialog pulled = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(mContext.getString(R.string.purchase_to_read_more), Shadows.shadowOf(pulled).getMessage().toString());
            // Declining closes the prompt but keeps the viewer open.
            pulled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // A jump past the teaser returns false and asks to buy again.
            assertFalse(viewer.jumpToMagazinePage(6));
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(mContext.getString(R.string.purchase_to_read_more), Shadows.shadowOf(alert).getMessage().toString());
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(viewer.isFinishing());
            // asked again, then bought: the viewer closes and tells the cover manager to offer it
            viewer.jumpToMagazinePage(6);
            // Accepting finishes the viewer with RESULT_OK. The result intent names the magazine
            // and the action the cover manager should take.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(viewer.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(viewer).getResultCode());
            Intent result = Shadows.shadowOf(viewer).getResultIntent();
            assertEquals(MagazineViewerAbstract.ACTION_SHOW_PRODUCTS,
                    result.getIntExtra(MagazineViewerAbstract.ACTION_ON_CLOSE_EXTRA, -1));
            assertEquals("1010", result.getStringExtra(MagazineViewerAbstract.MAG_ID_EXTRA));
            assertEquals("ext-1010", result.getStringExtra(MagazineViewerAbstract.EXTERNAL_MAG_ID_EXTRA));

            // bought but not registered: the teaser too, and the end asks to restore
            final MagazineViewerActionBar bought = open(intent("1011", 1, false, Boolean.FALSE));
            assertEquals(4, bought.getMagazineContent().getPageCount());
            bought.jumpToMagazinePage(6);
            alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(mContext.getString(R.string.restore_purchases_to_read_more),
                    Shadows.shadowOf(alert).getMessage().toString());
            // Accepting the restore prompt returns ACTION_SHOW_RESTORE instead of
            // ACTION_SHOW_PRODUCTS.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            result = Shadows.shadowOf(bought).getResultIntent();
            assertEquals(MagazineViewerAbstract.ACTION_SHOW_RESTORE,
                    result.getIntExtra(MagazineViewerAbstract.ACTION_ON_CLOSE_EXTRA, -1));
        } finally {
            server.stop();
        }
    }
}

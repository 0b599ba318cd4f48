/*
 * Runs a magazine reader screen on a ViewPager in which each pager item is a DoublePageFragment
 * showing up to two magazine pages. Subclasses supply the action bar, search box and jump-to-page
 * widgets through the abstract hooks. onCreate reads the intent extras and starts downloading the
 * magazine XML. Once content arrives, from the network or from the offline copy after a failed
 * download, initializeMagazineData installs the MagazineAdapter, loads the magazine-wide outer
 * objects and jumps to the start page. convertPagerPageToMagazinePage and magazinePageToPagerPage
 * translate between pager positions and magazine pages using startsWith2Pages and, in portrait,
 * the selected half. Reading past the last pager item raises a purchase or restore alert chosen by
 * getPurchaseState.
 */
package com.zenratra.keosklib.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.search.MagazineSearch;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.SearchListAdapter;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.thumbnail.ThumbnailActivity;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.bookmarks.BookmarksPopupWindow;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.text.MagazineTextViewer;

import database.Purchase;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public abstract class MagazineViewerAbstract extends FragmentActivity implements MagazineContainerInterface {
    /**
     * Results of getPurchaseState. showPurchaseAlert switches on them, and the thumbnail menu
     * checks show the thumbnail button for PURCHASED_OR_FREE, or for any state when teaser hiding
     * is off.
     */
    public static final int PURCHASE_STATE_PURCHASED_OR_FREE = 0;
    public static final int PURCHASE_STATE_FOR_SALE = 1;
    /** the user has a purchase for the magazine that is currently not registered */
    public static final int PURCHASE_STATE_PURCHASED_NOT_REGISTERED = 2;
    /**
     * Keys of meta-data entries read from this activity's own manifest entry in
     * onCreateOptionsMenu. True under the first hides the share button. True under the second
     * keeps the thumbnail button hidden unless the magazine is purchased or free.
     */
    public static final String IN_MAGAZINE_SHARING_DISABLED = "com.zenratra.viewer.sharingDisabled";
    public static final String IN_MAGAZINE_THUMBNAILS_DISABLED_FOR_TEASER = "com.zenratra.viewer.hideThumbnailsForTeasers";

    /**
     * Extras put on the result intent when a purchase alert button closes the viewer.
     * ACTION_ON_CLOSE_EXTRA carries ACTION_SHOW_PRODUCTS or ACTION_SHOW_RESTORE. For products, the
     * two id extras name the magazine.
     */
    public static final String ACTION_ON_CLOSE_EXTRA = "ActionOnCloseExtra";
    public static final String MAG_ID_EXTRA = "MagIDExtra";
    public static final String EXTERNAL_MAG_ID_EXTRA = "ExternalMagIDExtra";
    public static final int ACTION_SHOW_PRODUCTS = 0;
    public static final int ACTION_SHOW_RESTORE = 1;
    public static final int REQUEST_ACTION_ON_CLOSE = 101;

    private static final String LOG_TAG = MagazineViewerAbstract.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. Only the thumbnail result is handled in
     * onActivityResult, where it carries the page to jump to.
     */
    private static final int THUMBNAILS_REQUEST_CODE = 22;
    private static final int TEXT_ONLY_REQUEST_CODE = 23;

    /**
     * Milliseconds onConfigurationChanged waits before clearing mConfigurationChanged and before
     * re-placing outer objects. Taps on index and search list items are ignored during this
     * window.
     */
    public static final int CONFIGURATION_CHANGE_DELAY_TIME = 1000;

    /**
     * Opened lazily and shared by every instance. It holds the last page read for each magazine
     * under the key mag followed by the magazine id.
     */
    private static SharedPreferences sSharedPreferences;

    /**
     * Set in onCreate when the database holds an unregistered purchase for this magazine. It makes
     * getPurchaseState ignore forSale, so the result then depends only on isPurchased. Because it
     * is static, each onCreate resets it before the lookup.
     */
    private static boolean sShouldShowRestoreDialog = false;

    protected MagazineContent mMagazineContent = null;
    private ViewPager mMagazinePager = null;
    /**
     * mLoadManager runs general page load tasks, and mDecryptPdfLoadManager is built with argument
     * 1 and handed out for PDF decryption work. onStop stops the tasks of both.
     */
    private LoadManager mLoadManager, mDecryptPdfLoadManager;
    private LoadProgressHandler mLoadProgressHandler;
    /**
     * Fragment whose elements are currently shown. It is replaced in jumpToPage, in
     * setScrollToRightPage and when the pager goes idle after a real page change, and the previous
     * fragment's elements are hidden first.
     */
    private DoublePageFragment mCurrentFragment;
    /**
     * In portrait only one magazine page of a double page is visible, and true means the right
     * half. convertPagerPageToMagazinePage and jumpToMagazinePage read it. setSelectedPageSide,
     * onPageSideChanged and onPageScrolled write it.
     */
    private boolean mIsRightPageSelected = false;
    /**
     * True for CONFIGURATION_CHANGE_DELAY_TIME after a rotation. Clicks on index and search items
     * are dropped while it is set.
     */
    private boolean mConfigurationChanged;
    private MagazineOuterObjectsContainer mOuterObjectsContainer;
    /**
     * Lets setTextForJumpToPage skip the page statistics event once, for the first indicator built
     * for pages that both lie before the start page.
     */
    private boolean mFirstPageEventSkipped;
    private boolean mIsForSale;
    /**
     * Null when the intent has no purchaseRegistered extra, and false means purchased but not
     * registered. getPurchaseState and downloadMagazine treat null the same as registered.
     */
    private Boolean mIsPurchaseRegistered = null;
    /**
     * Stops showPurchaseAlert from stacking dialogs. Only the dialog's cancel button or a cancel
     * clears it, so after the positive button it stays set while the activity finishes.
     */
    private boolean mPurchaseAlertShown = false;

    private MenuItem mTextVersionButton;

    private TrackingManager mTrackingManager;
    private String mMagTitle;
    private String mMagID;
    private String mExternalMagID;
    private Integer mOwnerId;
    /**
     * Magazine page from the intent extra page. initializeMagazineData converts it to a pager
     * position and jumps to it once content is set up.
     */
    private int mStartFromMagazinePage;
    private boolean mIsInPortraitMode;
    /**
     * Last indicator string built by setTextForJumpToPage, such as 7/40 or 4 - 5/40. In portrait
     * bookmarkButtonAction parses the number before the slash.
     */
    private String mOldPageText;
    /**
     * onPageSelected sets it when the position differs from mCurrentPage. It is consumed when the
     * pager goes idle, so the new fragment loads once per real change.
     */
    private boolean mPageWasReallyChanged;

    /**
     * Decided by shouldShowTextOnlyIcon for the visible pages. It is applied in
     * onPrepareOptionsMenu, and directly to mTextVersionButton when the indicator text changes.
     */
    private boolean mShowTextOnlyIcon;

    private int mPopupWindowWidth;
    /**
     * Open time-tracking handles keyed by event kind. onBackPressed stops every entry still
     * present, passing false for TIME_SPENT and true for all others.
     */
    private HashMap<TrackingManager.TrackingEventResponseTime, String> mTimeTrackEventsHolder;

    private PopupWindow mIndexListPopupWindow;
    private IndexListView mIndexListView;

    private BookmarksPopupWindow mBookmarkPopupWindow;
    private boolean mBookmarkIsShown;

    protected InputMethodManager mInputMethodManager;

    private PopupWindow mMagazineSearchPopupWindow;

    private PopupWindow.OnDismissListener mPopupDismissListener;

    /**
     * Set once the thumbnail archive is found: as a local directory when Util reports no
     * connection, or by ThumbnailsArchiveCheck otherwise. onCreateOptionsMenu also reads it if the
     * menu is built after the check.
     */
    private boolean mHasThumbnails = false;
    private Menu mOptionsMenu;
    /**
     * Pager position last counted as a page change. onPageSelected compares against it, so
     * selecting the same item again records nothing.
     */
    private int mCurrentPage;
    private ActionBarVisibilityManager mActionBarVisibility;
    private boolean mThumbnailsDisabledForTeaser;

    /**
     * Stores pageNr as the resume page for magId. commit writes synchronously before returning.
     */
    public static void setPreferencesMagPage(Context context, String magId, int pageNr){
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences("MyDataDocument", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sSharedPreferences.edit();
        editor.putInt("mag"+magId, pageNr);
        editor.commit();
    }
    /**
     * Returns the page saved by setPreferencesMagPage for magId, or -1 when none was saved.
     * Whichever of the two methods runs first opens the shared preferences.
     */
    public static int getPreferencesMagPage(Context context, String magId){
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences("MyDataDocument", MODE_PRIVATE);
        }
        return sSharedPreferences.getInt("mag"+magId, -1);
    }

    /**
     * Picks the action-bar viewer from Honeycomb on and the pre-Honeycomb viewer below it. Both
     * are single-top, so launching while one is on top reuses that instance instead of stacking a
     * second viewer.
     */
    public static Intent getMagazineViewerIntent(Context context){
        Intent intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            intent = new Intent(context, MagazineViewerActionBar.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else{
            intent = new Intent(context, MagazineViewerPreHoneycomb.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    /**
     * For sale wins unless an unregistered purchase was found in onCreate. Next, an explicit false
     * registration gives PURCHASED_NOT_REGISTERED, and anything else counts as purchased or free.
     * For example, forSale true without the restore flag gives FOR_SALE, while forSale true with
     * the flag and isPurchased null gives PURCHASED_OR_FREE.
     */
    public static int getPurchaseState(boolean forSale, Boolean isPurchased){
        if(forSale && !sShouldShowRestoreDialog){
            return PURCHASE_STATE_FOR_SALE;
        }
        if(isPurchased != null && !isPurchased){
            return PURCHASE_STATE_PURCHASED_NOT_REGISTERED;
        }
        return PURCHASE_STATE_PURCHASED_OR_FREE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        // Cleared before the database lookup below, because the static flag would otherwise carry
        // over from a previously opened magazine.
        sShouldShowRestoreDialog = false;

        mLoadManager = new LoadManager();
        mDecryptPdfLoadManager = new LoadManager(1);
        mLoadProgressHandler = new LoadProgressHandler((ProgressBar)findViewById(R.id.page_loading_progress));
        mFirstPageEventSkipped = false;
        mPopupWindowWidth = Dimensions.getPopupWindowWidth(getResources());
        mTimeTrackEventsHolder = new HashMap<TrackingManager.TrackingEventResponseTime, String>();
        mTrackingManager = TrackingManager.getInstance();

        Bundle extras = getIntent().getExtras();
        // Precondition: the launching intent must supply forSale as a Boolean, since the value is
        // unboxed into a primitive field.
        this.mIsForSale = (Boolean)extras.get("forSale");
        // Kept boxed so that a missing extra stays null, which getPurchaseState treats as
        // registered.
        mIsPurchaseRegistered = (Boolean)extras.get("purchaseRegistered");
        //magazine page to start reading from
        mStartFromMagazinePage = extras.getInt("page");

        mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        mActionBarVisibility = new ActionBarVisibilityManager();

        mMagazinePager = (ViewPager) findViewById(R.id.viewPager);

        mMagTitle = extras.getString("magTitle");
        mMagID = extras.getString("magId");
        mExternalMagID = extras.getString("externalMagId");
        // owner is optional. Without it, or without magId, no download starts and the pager gets
        // no adapter.
        mOwnerId = (Integer)extras.get("owner");
        if(mMagID!=null && mOwnerId!=null)
            downloadMagazine(mMagID,mOwnerId);

        // An unregistered purchase by the active user switches getPurchaseState into restore mode
        // for this session.
        Purchase purchase = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(this).select(DatabaseFacade.getActiveUserID(this), mMagID);
        if(purchase != null && !purchase.getRegistered()){
            sShouldShowRestoreDialog = true;
        }

        // Orientation and title are tracked once on open. The TIME_SPENT timer started below stays
        // in mTimeTrackEventsHolder until onBackPressed stops it.
        mIsInPortraitMode = Util.deviceIsInPortrait(this);
        mLoadProgressHandler.setIsInPortrait(mIsInPortraitMode);
        //Tracking the Magazine and the time spend
        if(mIsInPortraitMode){
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ORIENTATION, "portrait", 0);
        }
        else{
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ORIENTATION, "landscape", 0);
        }
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_TITLE, mMagTitle, 0);
        mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.TIME_SPENT,
                mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.TIME_SPENT, mMagTitle));

        Statistics.getInstance().magazineOpenedEvent(this, mMagID, String.valueOf(mOwnerId),  mIsForSale, null);
        OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_OPENED, mMagTitle, this);

        // Empties the app's private files directory on open, and cleanUp does the same on back and
        // destroy.
        deleteTempFiles();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view named after the magazine title each time the activity starts.
        EasyTracker.getTracker().trackView(mMagTitle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs each time the menu is prepared, so the text-only item follows the latest
        // mShowTextOnlyIcon.
        MenuItem textViewerItem = menu.findItem(R.id.magazine_viewer_text_only);
        textViewerItem.setVisible(mShowTextOnlyIcon);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.magazine_viewer_menu_bar, menu);

        try {
            // Reads this activity's own manifest meta-data. Any exception, including one from an
            // activity without meta-data, is swallowed and leaves the inflated menu and
            // mThumbnailsDisabledForTeaser unchanged.
            final ActivityInfo activityInfo = getPackageManager().getActivityInfo(
                    getComponentName(),
                    PackageManager.GET_META_DATA);
            if(activityInfo != null){
                final Bundle metaData = activityInfo.metaData;
                final Object isSharingDisabled = metaData.get(IN_MAGAZINE_SHARING_DISABLED);
                if(isSharingDisabled != null){
                    // A meta-data value of true hides the share item and false shows it.
                    menu.findItem(R.id.magazine_viewer_share_button).setVisible(
                            ((Boolean)isSharingDisabled) == false);
                }
                final Object areThumbnailsDisabledForTeaser = metaData.get(IN_MAGAZINE_THUMBNAILS_DISABLED_FOR_TEASER);
                if(areThumbnailsDisabledForTeaser != null){
                    mThumbnailsDisabledForTeaser = (Boolean)areThumbnailsDisabledForTeaser;
                }
                else{
                    mThumbnailsDisabledForTeaser = false;
                }
            }
        }
        catch (Exception ignore) {
        }

        // Saved for the delayed thumbnail checks started in initializeMagazineData, which poll
        // until this field is set.
        this.mOptionsMenu = menu;
        //Magazine Search Activity
        createSearchMenuItem(menu);

        //jump to page drop down menu
        createJumpToPageMenuItem(menu);

        this.mTextVersionButton = menu.findItem(R.id.magazine_viewer_text_only);

        // hasIndex comes from the launching intent. The index list, its popup and the visible
        // index button are only set up when it is true.
        boolean hasIndex = getIntent().getExtras().getBoolean("hasIndex");

        if(hasIndex) {

            mIndexListView = new IndexListView(this);
            mIndexListView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            mIndexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps during the post-rotation window are ignored. Otherwise the popup closes
                    // before the jump, and the jump is tracked only when jumpToMagazinePage
                    // reports success.
                    if(!mConfigurationChanged){
                        hideIndexList();
                        IndexItem item = (IndexItem) view.getTag();
                        if (item != null) {
                            if (jumpToMagazinePage(item.getFrom())) {
                                mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_INDEX_JUMP_TO_PAGE,
                                        String.valueOf(item.getFrom()), 0);
                            }
                        }
                    }
                }
            });
            // The width comes from Dimensions and is recomputed on rotation. Touches outside
            // dismiss the popup, and focus lets it receive key events.
            mIndexListPopupWindow = new PopupWindow(mIndexListView, mPopupWindowWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            mIndexListPopupWindow.setOutsideTouchable(true);
            mIndexListPopupWindow.setFocusable(true);
            mIndexListPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_full_dark));
            mIndexListPopupWindow.setAnimationStyle(R.style.Animation_Popup_Reader);

            mIndexListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Stops the list's pending downloads whenever the popup closes, whatever
                    // closed it.
                    mIndexListView.cancelAllDownloads();
                }
            });

            MenuItem item = menu.findItem(R.id.magazine_viewer_index_button);
            item.setVisible(true);
        }

        // The archive check may have finished before the menu existed. If it has not,
        // ThumbnailsArchiveCheck or the offline check shows the item later under the same purchase
        // rule.
        if(mHasThumbnails){
            if(getPurchaseState(mIsForSale, mIsPurchaseRegistered) == PURCHASE_STATE_PURCHASED_OR_FREE ||
                    !mThumbnailsDisabledForTeaser){
                MenuItem item = menu.findItem(R.id.magazine_viewer_thumbnail_button);
                item.setVisible(true);
            }
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resets the progress display and stops every pending load task once the activity is no
        // longer visible.
        mLoadProgressHandler.reset();
        mLoadManager.stopAllTasks();
        mDecryptPdfLoadManager.stopAllTasks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the statistics close event before cleanUp unloads the outer objects and deletes
        // private files.
        Statistics.getInstance().magazineCloseEvent(this, String.valueOf(mOwnerId), mMagID);
        cleanUp();
    }

    private void cleanUp(){
        if(mOuterObjectsContainer != null){
            mOuterObjectsContainer.unload();
            mOuterObjectsContainer.unloadOutsideObjects();
        }
        deleteTempFiles();
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity. The loop then stops the remaining timers, and
        // cleanUp runs here and again from onDestroy.
        super.onBackPressed();
        for(Map.Entry<TrackingManager.TrackingEventResponseTime, String> entry : mTimeTrackEventsHolder.entrySet()){
            if(entry.getKey()==TrackingManager.TrackingEventResponseTime.TIME_SPENT){
                mTrackingManager.stopTimeTrakingEvent(entry.getValue(), false);
            }
            else{
                mTrackingManager.stopTimeTrakingEvent(entry.getValue(), true);
            }
        }
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_BACK, null, 0);

        cleanUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int i = item.getItemId();
        if (i == R.id.magazine_viewer_bookmark_button) {
            bookmarkButtonAction();
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_BOOKMARK, null, 0);
        } else if (i == R.id.magazine_viewer_share_button) {
            shareButtonAction();
        } else if (i == R.id.magazine_viewer_thumbnail_button) {
            // Passes owner, magazine id, page count, current pager position and the layout flag to
            // ThumbnailActivity. Its result returns a magazine page through onActivityResult.
            Bundle bundle = new Bundle();
            bundle.putInt("ownerId", mMagazineContent.getOwnerId());
            bundle.putString("magId", mMagazineContent.getMagId());
            bundle.putInt("mNumPages", mMagazineContent.getPageCount());
            bundle.putInt("page", mMagazinePager.getCurrentItem());
            bundle.putBoolean("startWith2Pages", mMagazineContent.getSettings().startsWith2Pages());

            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_OVERVIEW, null, 0);

            Intent in = new Intent(this, ThumbnailActivity.class);
            in.putExtras(bundle);
            startActivityForResult(in, THUMBNAILS_REQUEST_CODE);
            hidePopupWindows(true);
        } else if (i == R.id.magazine_viewer_index_button) {
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_INDEX, null, 0);
            // showIndexList passes the PAGE_INDEX timer started here to the index list and then
            // removes it from the holder, so onBackPressed does not stop it.
            mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.PAGE_INDEX,
                    mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_INDEX, null));

            indexButtonAction();
        } else if (i == R.id.magazine_viewer_search_button) {
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SEARCH, null, 0);
            onSearchButtonTouched();
        } else if (i == R.id.magazine_viewer_page_jump) {
            // The subclass's popup and keyboard close before its jump-to-page control opens.
            hidePopupAndKeyboard();
            onJumpToPageButtonTouched();
        } else if (i == R.id.magazine_viewer_text_only) {
            Bundle bundle = new Bundle();
            bundle.putString("magId", mMagazineContent.getMagId());
            Intent in = new Intent(this, MagazineTextViewer.class);
            in.putExtras(bundle);
            startActivityForResult(in, TEXT_ONLY_REQUEST_CODE);

            hidePopupWindows(true);
        }
        // Every item also falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Hides the page and outer elements while paused. onResume makes the current fragment's
        // elements visible again.
        if (mCurrentFragment != null) {
            mCurrentFragment.setElementsVisible(false);
        }
        if (mOuterObjectsContainer != null) {
            mOuterObjectsContainer.setElementsVisible(false);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware search key so the system search does not open. The in-viewer
        // search is reached through the menu.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCurrentFragment != null) {
            mCurrentFragment.setElementsVisible(true);
        }
        if(mMagazinePager != null) {
            if(mMagazinePager.getAdapter() != null){
                // Makes the pager rebind and redraw its fragments after the activity returns to
                // the foreground.
                mMagazinePager.getAdapter().notifyDataSetChanged();
            }
            mMagazinePager.requestLayout();
            mMagazinePager.invalidate();
        }

        // Reattaches outer objects to the page at scale 1, using the current fragment's paddings.
        // Precondition: mCurrentFragment is non-null whenever the outer container exists, because
        // its paddings are read directly.
        if(mOuterObjectsContainer != null) {
            mOuterObjectsContainer.prepareElementsForPagePositioning(1.0f,
                    mCurrentFragment.getContentLeftPadding(),
                    mCurrentFragment.getContentTopPadding());
            mOuterObjectsContainer.addElementsToViewGroup();
            updateOuterObjects();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The thumbnail screen returns a magazine page number under page. Cancelled results leave
        // the current page unchanged.
        if (THUMBNAILS_REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                int page = bundle.getInt("page");
                jumpToMagazinePage(page);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the bookmark popup unless it is already flagged as shown or content has not loaded
     * yet. The other popups and the keyboard are closed first.
     */
    private void bookmarkButtonAction(){
        if (!mBookmarkIsShown && mMagazineContent != null) {
            hidePopupWindows(true);

            //get current page to be able to create the bookmark.
            if (mIsInPortraitMode) {
                // In portrait the indicator holds a single page before the slash, so 7/40 gives 7.
                // The two-page form 4 - 5/40 only occurs in landscape.
                int end = mOldPageText.indexOf("/");
                int page = Integer.parseInt(mOldPageText.substring(0, end));
                mBookmarkPopupWindow = new BookmarksPopupWindow(this, mPopupWindowWidth, ViewGroup.LayoutParams.MATCH_PARENT, page);
            } else {
                // Landscape passes -1 to BookmarksPopupWindow in place of a single page.
                mBookmarkPopupWindow = new BookmarksPopupWindow(this, mPopupWindowWidth, ViewGroup.LayoutParams.MATCH_PARENT, -1);
            }

            //show popup window if activity is active
            if(!isFinishing()){
                // Anchored to the decor view at the right screen edge, 50 pixels from the top, the
                // same offsets the search and index popups use.
                mBookmarkPopupWindow.showAtLocation(getWindow().getDecorView(),
                        Gravity.NO_GRAVITY, Util.getScreenWidth(this) - mPopupWindowWidth, 50);
            }

            // Choosing a bookmark jumps to the page and closes the popup. The dismiss listener
            // below then clears mBookmarkIsShown.
            mBookmarkPopupWindow.setListener(
                    new BookmarksPopupWindow.BookmarksPopupListener() {
                        @Override
                        public void jumpToMagazinePage(int pageNr) {
                            MagazineViewerAbstract.this.jumpToMagazinePage(pageNr);
                            mBookmarkPopupWindow.dismiss();
                        }
                    });
            mBookmarkPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mBookmarkIsShown = false;
                }
            });
        }
    }

    private void shareButtonAction(){
        // Builds a plain-text share intent with the title as subject. When AppConfig.isInKeosk is
        // true the text is a reader link; otherwise it is this package's store listing for the
        // device's market type.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide what to do with it.
        intent.putExtra(Intent.EXTRA_SUBJECT, mMagTitle);
        if(AppConfig.getInstance().isInKeosk()) {
            // Built from mExternalMagID rather than mMagID, followed by the title encoded with
            // keoskEncode.
            intent.putExtra(Intent.EXTRA_TEXT, "https://www.magazine-reader.example/read/" + mExternalMagID + "/epaper-" + keoskEncode(mMagTitle));
        } else {
            Uri uri = null;
            AppConfig.DeviceMarketType deviceType = AppConfig.getInstance().getDeviceMarketType();
            // A null market type, or one without a case, leaves the text extra out, so only the
            // subject is shared.
            if (deviceType != null) {
                switch(deviceType){
                    case GOOGLE:
                        uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
                        break;
                    case AMAZON:
                        uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
                        break;
                    case SAMSUNG:
                        uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + getPackageName());
                        break;
                }
            }
            if(uri != null) {
                intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
            }
        }
        // The system chooser appears even when only one app can handle the intent.
        startActivity(Intent.createChooser(intent, "Share by..."));
    }

    /**
     * Percent-encodes reserved URL characters and "\u00e4" one at a time for the share link. "/" and
     * space become "_", and every other character is copied unchanged, so "Art & Design" becomes
     * "Art_%26_Design". orig and repl pair by index and must stay the same length.
     */
    private String keoskEncode(String input){
        String output = "";
        String[] orig = {";","/","?",":","@","&","=","+","$",",","[","]","#","!","'","(",")","*"," ", "\u00e4"};
        String[] repl = {"%3B","_","%3F","%3A","%40","%26","%3D","%2B","%24","%2C","%5B","%5D","%23","%21","%27","%28","%29","%2A","_","%C3%A4"};
        int j;

        // Each character is compared with every entry of orig. The entries are distinct single
        // characters, so at most one replacement applies to a character, and a replacement is
        // never encoded again.
        for(int i=0;i<input.length();i++){
            String t=""+input.charAt(i);

            for(j=0;j<orig.length;j++)
                if(t.equals(orig[j])){
                    t=repl[j];
                }

            output=output.concat(t);
        }

        return output;
    }

    /**
     * Closes the other popups and the keyboard before the index list opens.
     */
    private void indexButtonAction(){
        hidePopupWindows(true);
        showIndexList();
    }

    /**
     * Does nothing when the magazine has no index popup.
     */
    public void hideIndexList() {
        if (mIndexListPopupWindow != null)
            mIndexListPopupWindow.dismiss();
    }

    private void showIndexList(){
        // Starts the loading animation before the list loads. Without content the popup is not
        // shown, but the PAGE_INDEX timer is still dropped from the holder.
        Util.startLoadingAnimation(this);

        if (mMagazineContent != null){
            mIndexListView.loadIndexList(mMagazineContent.getMagId(),
                    mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE_INDEX));
            //show popup window if activity is active
            if(!isFinishing()){
                mIndexListPopupWindow.showAtLocation(getWindow().getDecorView(),
                        Gravity.LEFT, Util.getScreenWidth(this) - mPopupWindowWidth, 50);
            }
        }
        mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE_INDEX);
    }

    private void deleteTempFiles(){
        // Deletes every direct entry of the app's private files directory. A subdirectory is
        // removed only if it is already empty, because File.delete does not recurse.
        File f = new File(this.getFilesDir().toString());
        String[] children = f.list();
        for (int i = 0; i < children.length; i++) {
            new File(f, children[i]).delete();
        }
    }

    /**
     * Dismisses the index and bookmark popups. With hideKeyboard set it also lets the subclass
     * close its own popups and the keyboard, and the search popup is not dismissed directly here.
     */
    protected void hidePopupWindows(boolean hideKeyboard){
        if(mIndexListPopupWindow != null){
            mIndexListPopupWindow.dismiss();
        }
        if(mBookmarkPopupWindow != null){
            mBookmarkPopupWindow.dismiss();
        }
        if(hideKeyboard){
            hidePopupAndKeyboard();
        }
    }

    /**
     * Combines the subclass's jump-to-page and search state with the two popups owned here. The
     * action bar auto-hide and pager scrolling check it.
     */
    public boolean arePopupWindowsVisible(){
        return
                isJumpToPageActive() ||
                isSearchActive() ||
                (mIndexListPopupWindow != null && mIndexListPopupWindow.isShowing())  ||
                (mBookmarkPopupWindow != null && mBookmarkPopupWindow.isShowing());
    }

    /**
     * Posts the update to the current thread's message queue so it runs after the pending pager
     * change, re-reading the orientation at that point. jumpToPage, onPageScrolled and the
     * rotation handler use this form.
     */
    protected void setTextForJumpToPage(){
        Handler handler = new Handler();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mIsInPortraitMode = Util.deviceIsInPortrait(MagazineViewerAbstract.this);
                setTextForJumpToPage(mMagazinePager.getCurrentItem());
            }
        };
        handler.post(run);
    }

    /**
     * Builds the page indicator for a pager position, sends a page statistics event, saves the
     * resume page and decides the text-only icon. For example, with 20 pages in landscape and no
     * two-page start, position 2 gives pages 4 and 5, the text 4 - 5/20, and 4 saved as the resume
     * page.
     */
    protected void setTextForJumpToPage(int pageNumber){
        // The magazine page stored as the resume point through setPreferencesMagPage.
        int resumePage = 0;
        int[] visiblePages = convertPagerPageToMagazinePage(pageNumber);
        int pageLeft = visiblePages[0];
        int pageRight = visiblePages[1];
        int max = 0;
        if (mMagazineContent != null) {
            max = mMagazineContent.getPageCount();
        }
        // The first indicator built for pages that both lie before the start page sends no
        // statistics event, as with the position 0 call during setup. Every later call sends one.
        if((pageLeft < mStartFromMagazinePage) && (pageRight < mStartFromMagazinePage) && (!mFirstPageEventSkipped)){
            mFirstPageEventSkipped=true;
        }
        else{
            Statistics.getInstance().magazinePageOpenedEvent(pageLeft, pageRight, this, mMagID, String.valueOf(mOwnerId), mIsForSale);
        }
        // Without content both sides are -1, so the text stays empty and resumePage stays 0.
        String content ="";
        if((pageLeft != -1) && (pageRight != -1)){
            resumePage = pageLeft;
            content = String.valueOf(pageLeft) + " - " + String.valueOf(pageRight) + "/" + String.valueOf(max);
        }
        else if(pageLeft != -1){
            resumePage = pageLeft;
            content = String.valueOf(pageLeft) + "/" + String.valueOf(max);
        }
        else if(pageRight != -1){
            resumePage = pageRight;
            content = String.valueOf(pageRight) + "/" + String.valueOf(max);
        }

        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        if (adapter != null) {
            // Only a fragment the adapter already holds can report its text-only indicator.
            // Otherwise mShowTextOnlyIcon and the saved resume page keep their previous values.
            if(adapter.getFragments() != null && adapter.getFragments().size() > pageNumber){
                DoublePageFragment fragment =  (DoublePageFragment)adapter.getFragments().get(pageNumber);
                if(fragment != null){
                    int pageIndicator = fragment.getTextOnlyPagesIndicator();
                    fragment.getScenesArray();
                    setPreferencesMagPage(this,mMagazineContent.getMagId(), resumePage);
                    mShowTextOnlyIcon = shouldShowTextOnlyIcon(pageIndicator, pageLeft, pageRight);
                }
            }
        }
        // The menu item is updated directly only when the indicator text changed.
        // onPrepareOptionsMenu applies the flag again the next time the menu is prepared.
        if(!content.equals(mOldPageText) && mTextVersionButton != null){
            mTextVersionButton.setVisible(mShowTextOnlyIcon);
        }
        mOldPageText = content;
        // The subclass shows the text in its jump-to-page control.
        updateJumpToPageText(content);
    }

    /**
     * Returns the {left, right} magazine pages visible at a pager position, with -1 for a hidden
     * side. With a two-page start, position p holds 2p+1 and 2p+2; otherwise it holds 2p and 2p+1.
     * For example, 10 pages, no two-page start, position 5 gives left 10 and right 11, which
     * exceeds 10, so the result is {10, -1}.
     */
    public int[] convertPagerPageToMagazinePage(int pageNumber){
        int[] pages = {-1,-1};
        if(mMagazineContent != null){
            int pageNumberTimesTwo = pageNumber*2;

            int leftPage = mMagazineContent.getSettings().startsWith2Pages() ? (pageNumberTimesTwo+1) : pageNumberTimesTwo;
            int rightPage = leftPage + 1;
            int pageCount = mMagazineContent.getPageCount();
            // check if pager position is on first front cover
            if(leftPage != 0){
                //Check if last page of Magazine. If yes page right doesn't exist
                if(rightPage > pageCount){
                    pages[0] = leftPage;
                }
                //if in portrait mode and in viewer is shown the right page of a double page
                else if(mIsInPortraitMode && mIsRightPageSelected){
                    // Portrait reports only the selected half. On the last item a lone left page
                    // takes precedence over the selected side.
                    pages[1] = rightPage;
                }
                //if in portrait mode in the viewer is shown the left page of a double page
                else if(mIsInPortraitMode && !mIsRightPageSelected){
                    pages[0] = leftPage;
                }
                //if in landscape mode and double pages are shown
                else{
                    pages[0] = leftPage;
                    pages[1] = rightPage;
                }
            }
            // first front cover
            else{
                // Reached only without a two-page start, where position 0 gives left 0 and the
                // cover is reported as right page 1.
                pages[1] = rightPage;
            }
        }
        return pages;
    }

    /**
     * Opens a results popup for searchText. It uses the offline text XML when present and
     * downloads it otherwise. The BUTTON_SEARCH_TEXT timer started first is stopped and removed in
     * showSearchResults.
     */
    protected void searchForText(String searchText){
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SEARCH_GO, null, 0);
        mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.BUTTON_SEARCH_TEXT,
                mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_SEARCH_TEXT, null));

        LayoutInflater inflater = LayoutInflater.from(this);

        final View view = inflater.inflate(R.layout.search_layout, null);
        final MagazineSearch search = new MagazineSearch(this, mMagazineContent.getMagId(), mMagazineContent.getOwnerId());
        final ListView listView = (ListView) view.findViewById(R.id.search_list_view);
        final TextView noResults = (TextView) view.findViewById(R.id.no_search_results);
        // A new popup is built on every search and replaces the field, which
        // onConfigurationChanged resizes.
        mMagazineSearchPopupWindow = new PopupWindow(view, mPopupWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMagazineSearchPopupWindow.setOutsideTouchable(true);
        mMagazineSearchPopupWindow.setFocusable(true);
        mMagazineSearchPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_full_dark));

        // Toggles the soft keyboard, so its state flips rather than being forced open or closed.
        mInputMethodManager.toggleSoftInput(0, 0);

        mMagazineSearchPopupWindow.setOnDismissListener(mPopupDismissListener);
        // Three characters is the minimum query length. Any shorter query only shows the hint
        // toast below.
        if(searchText.length() >= 3) {
            final MagazineTextXmlDownloader xmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), this);
            final MagazineOfflineTextCheck offlineTextCheck = new MagazineOfflineTextCheck(this, Util.getMagazineSearchPath(mMagazineContent.getMagId()));
            TextXmlMap searchMap = offlineTextCheck.getTextXml();
            // A null map means there is no offline copy of the text XML, so it is fetched and the
            // results arrive through the download callbacks.
            if(searchMap == null) {
                xmlDownloader.downloadXml(Util.getMagazineSearchPath(mMagazineContent.getMagId()), new DataDownloadListener<TextXmlMap>() {
                    @Override
                    public void onBytesReceived(int bytesReceived, int dataSize) {

                    }

                    @Override
                    public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
                        Util.startLoadingAnimation(MagazineViewerAbstract.this);
                    }

                    @Override
                    public void onDownloadComplete(TextXmlMap data, boolean memoryCacheHit) {
                        final List<SearchItem> items = search.getItemList(data, searchText);
                        showSearchResults(items, listView, noResults, search);
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        showSearchResults(new ArrayList<SearchItem>(), listView, noResults, search);
                    }
                });
            }
            else {
                final List<SearchItem> items = search.getItemList(searchMap, searchText);
                showSearchResults(items, listView, noResults, search);
            }
        }
        else if(searchText.length() < 3) {
            Toast.makeText(getApplicationContext(), getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when a visible side matches the fragment's indicator: left visible with
     * indicator 2 or 3, or right visible with 1 or 3. For example, portrait on a right page with
     * indicator 2 gives false, while landscape with both pages and indicator 2 gives true.
     */
    private boolean shouldShowTextOnlyIcon(int pageIndicator, int pageLeft, int pageRight){
        boolean result = false;
        if(pageLeft != -1){
            if(pageIndicator == 2 || pageIndicator == 3){
                result = true;
            }
        }
        if(pageRight != -1){
            if(pageIndicator == 1 || pageIndicator == 3){
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the list popup when there are hits and a toast otherwise. In both cases the loading
     * animation stops and the search timer is stopped and removed from the holder.
     */
    private void showSearchResults(List<SearchItem> items, ListView listView, TextView noResults, MagazineSearch search){
        if(items.size()>0){
            noResults.setVisibility(View.GONE);
            SearchListAdapter listAdapter = new SearchListAdapter(this,items, mMagazineContent.getMagId());
            // Registers the adapter to receive result images downloaded by MagazineSearch.
            search.setSearchImagesDownloadListener(listAdapter);

            listView.setAdapter(listAdapter);

            listView.setVisibility(View.VISIBLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> adapter, View v, int pos, long id){
                    // Taps during the rotation window are ignored. Otherwise a hit jumps to its
                    // page and closes the results and the other popups.
                    if(!mConfigurationChanged){
                        int page = items.get(pos).getPageNumber();
                        jumpToMagazinePage(page);
                        mMagazineSearchPopupWindow.dismiss();
                        hidePopupWindows(true);
                    }
                }
            });
            Util.stopLoadingAnimation();

            //show popup window if activity is active
            if(!isFinishing()){
                mMagazineSearchPopupWindow.showAtLocation(getWindow().getDecorView(),
                    Gravity.NO_GRAVITY, Util.getScreenWidth(this) - mPopupWindowWidth, 50);
            }

        }
        else{
            Util.stopLoadingAnimation();

            Toast.makeText(this, getString(R.string.search_no_results), Toast.LENGTH_SHORT).show();
        }
        mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.BUTTON_SEARCH_TEXT), false);
        mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.BUTTON_SEARCH_TEXT);
    }

    /**
     * Subclass hooks for the toolbar variant: the jump-to-page and search controls, their menu
     * items, and showing, hiding and querying the action bar.
     */
    protected abstract void hidePopupAndKeyboard();

    protected abstract void onJumpToPageButtonTouched();

    protected abstract void updateJumpToPageText(String content);

    protected abstract boolean isJumpToPageActive();

    protected abstract boolean isSearchActive();

    protected abstract void onSearchButtonTouched();

    protected abstract void createSearchMenuItem(Menu menu);

    protected abstract void createJumpToPageMenuItem(Menu menu);

    protected abstract void hideActionBar();

    protected abstract void showActionBar();

    protected abstract boolean isActionBarVisible();

    @Override
    public MagazineContent getMagazineContent() {
        return mMagazineContent;
    }

    @Override
    public boolean getIsForSale() {
        return mIsForSale;
    }

    @Override
    public String getMagazineExternalMagID() {
        return mExternalMagID;
    }

    @Override
    public int getPagerCurrentItem() {
        return mMagazinePager.getCurrentItem();
    }

    @Override
    public String getMagazinePath() {
        // Returns the magazine's storage directory with a trailing separator, or an empty string
        // when storage is not mounted.
        String mag_path = "";
        try {
            mag_path = Paths.getPath(this, Paths.PathType.MAGAZINE, String.valueOf(mMagazineContent.getMagId()))+File.separator;
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        return mag_path;
    }

    @Override
    public LoadProgressHandler getLoadProgressHandler() {
        return mLoadProgressHandler;
    }

    @Override
    public LoadManager getLoadManager() {
        return mLoadManager;
    }

    @Override
    public LoadManager getDecryptPdfLoadManager() {
        return mDecryptPdfLoadManager;
    }

    @Override
    public void resetScale() {
        if(mCurrentFragment != null){
            mCurrentFragment.resetScale();
        }
    }

    /**
     * Clamps the pager position into the range 0 to count-1 and returns false when clamping was
     * needed. A position past the end also raises the purchase alert. For example, with 5 items a
     * request for 7 shows the alert, lands on 4 and returns false.
     */
    @Override
    public boolean jumpToPage(int pagerPageNr) {
        boolean jumpSuccessfull = true;
        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();
        if(pagerPageNr >= adapter.getCount()) {
            showPurchaseAlert();
        }
        if(pagerPageNr<0) {
            pagerPageNr = 0;
            jumpSuccessfull = false;
        }
        else if(pagerPageNr>=adapter.getCount()) {
            pagerPageNr = adapter.getCount()-1;
            jumpSuccessfull = false;
        }
        // Moves without animation. The indicator update that follows is posted, so it sees the new
        // current item.
        mMagazinePager.setCurrentItem(pagerPageNr, false);
        setTextForJumpToPage();
        // A target fragment the adapter does not hold yet is not loaded here. Otherwise the old
        // fragment's elements are hidden before the target is loaded and shown.
        if(fragments.size() > pagerPageNr) {
            if(mCurrentFragment != null) {
                mCurrentFragment.setElementsVisible(false);
            }
            mCurrentFragment = (DoublePageFragment)fragments.get(pagerPageNr);
            mCurrentFragment.load();
            mCurrentFragment.setElementsVisible(true);
            updateOuterObjects();
            // mOuterObjectsContainer must exist at this point, which holds once
            // initializeMagazineData has run.
            mOuterObjectsContainer.addElementsToViewGroup();
        }
        return jumpSuccessfull;
    }

    @Override
    public boolean jumpToMagazinePage(int magazinePageNr) {
        boolean jumpSuccessfull = true;
        int pagerPageNr = magazinePageToPagerPage(magazinePageNr);
        if(mIsInPortraitMode){
            setSelectedPageSide(magazinePageNr);
        }
        if(mMagazinePager.getCurrentItem() == pagerPageNr && mIsInPortraitMode) {
            if(mIsRightPageSelected){
                setScrollToRightPage(pagerPageNr, true);
            }
            else{
                setScrollToRightPage(pagerPageNr, false);
            }
            updateOuterObjects();
            mOuterObjectsContainer.addElementsToViewGroup();
        }
        else {
            jumpSuccessfull = jumpToPage(pagerPageNr);
            if(jumpSuccessfull && mIsInPortraitMode){
                if(mIsRightPageSelected){
                    // A successful portrait jump to a right half returns before the tracking
                    // event, so the tracking below covers left-half and landscape jumps.
                    setMustShowRightPage(pagerPageNr, true);
                    return jumpSuccessfull;
                }
                else{
                    setMustShowRightPage(pagerPageNr, false);
                }
            }
            if(jumpSuccessfull) {
                // -1 is recorded as page 1. magazinePageToPagerPage turns -1 into position 0 in
                // both layouts.
                if(magazinePageNr == -1){
                    mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_JUMP_TO_PAGE,
                            String.valueOf(1), 0);
                }
                else{
                    mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_JUMP_TO_PAGE,
                            String.valueOf(magazinePageNr), 0);
                }
            }
        }
        return jumpSuccessfull;
    }

    /**
     * Does nothing before content is loaded. It toggles outer element visibility off and on, then
     * aligns their origin to the visible fragment's double-page configuration, and in portrait to
     * the neighbouring fragments as well.
     */
    private void updateOuterObjects() {
        if(mOuterObjectsContainer != null) {
            mOuterObjectsContainer.setElementsVisible(false);
            mOuterObjectsContainer.setElementsVisible(true);
            DoublePageFragment doublePageFragment = getVisibleDoublePageFragment();
            if (doublePageFragment != null) {
                mOuterObjectsContainer.updateOriginForConfiguration(
                        getResources().getConfiguration(), doublePageFragment.getDoublePageConfiguration());
            }
            if(Util.deviceIsInPortrait(this)){
                updateOriginForLeftRightElements();
            }
        }
    }

    /**
     * Aligns elements that reach into neighbouring items: left elements to the fragment before the
     * current item and right elements to the one after it. A missing neighbour at either end is
     * skipped.
     */
    private void updateOriginForLeftRightElements() {
        //update origin for left half of content box
        DoublePageFragment doublePageFragment = getLeftDoublePageFragment();
        if (doublePageFragment != null) {
            mOuterObjectsContainer.updateLeftElementsOriginForConfiguration(
                    getResources().getConfiguration(), doublePageFragment.getDoublePageConfiguration());
        }
        //update origin for right half of content box
        doublePageFragment = getRightDoublePageFragment();
        if (doublePageFragment != null) {
            mOuterObjectsContainer.updateRightElementsOriginForConfiguration(
                    getResources().getConfiguration(), doublePageFragment.getDoublePageConfiguration());
        }
    }

    /**
     * Returns the fragment at the current pager position, or null when that position lies outside
     * the adapter's fragment list.
     */
    private DoublePageFragment getVisibleDoublePageFragment() {
        DoublePageFragment result = null;
        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();
        int currentPosition = mMagazinePager.getCurrentItem();
        if(fragments != null && currentPosition >= 0 && currentPosition < fragments.size()) {
            result = (DoublePageFragment) fragments.get(currentPosition);
        }
        return result;
    }

    /**
     * Returns the neighbour before the current item, or null at position 0.
     */
    private DoublePageFragment getLeftDoublePageFragment() {
        DoublePageFragment result = null;
        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();
        int currentPosition = mMagazinePager.getCurrentItem();
        if(fragments != null && currentPosition > 0) {
            result = (DoublePageFragment) fragments.get(currentPosition - 1);
        }
        return result;
    }

    /**
     * Returns the neighbour after the current item, or null on the last listed fragment.
     */
    private DoublePageFragment getRightDoublePageFragment() {
        DoublePageFragment result = null;
        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();
        int currentPosition = mMagazinePager.getCurrentItem();
        if(fragments != null && currentPosition < fragments.size()-1) {
            result = (DoublePageFragment) fragments.get(currentPosition + 1);
        }
        return result;
    }

    /**
     * With a two-page start, items hold pairs such as 1-2, so even pages are on the right.
     * Otherwise items hold pairs such as 2-3, so odd pages are on the right, including page 1 as
     * the lone cover.
     */
    private void setSelectedPageSide(int pageNo){
        if(mMagazineContent.getSettings().startsWith2Pages()){
            mIsRightPageSelected = (pageNo % 2 == 0);
        }
        else{
            mIsRightPageSelected = (pageNo % 2 != 0);
        }
    }

    /**
     * Used when the pager is already on the target item. It makes that fragment current, shows its
     * elements if hidden, scrolls to the requested half and posts an indicator update.
     */
    private void setScrollToRightPage(int pagerPageNr, boolean mustShowRightPage) {
        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        if(adapter.getFragments().size() > pagerPageNr){
            DoublePageFragment fragment =  (DoublePageFragment)adapter.getFragments().get(pagerPageNr);
            if(fragment != null){
                mCurrentFragment = fragment;
                if(!mCurrentFragment.getElementsVisible()){
                    mCurrentFragment.setElementsVisible(true);
                }
                if(mustShowRightPage){
                    fragment.scrollToRightPage();
                }
                else{
                    fragment.scrollToLeftPage();
                }
            }
        }
        setTextForJumpToPage();
    }

    /**
     * Inverse of convertPagerPageToMagazinePage. An odd page maps to magPageNr/2, and an even page
     * to magPageNr/2 minus 1 with a two-page start. For example, with a two-page start page 6
     * gives 3-1 = 2, the item holding 5-6; without it, page 6 gives 3, the item holding 6-7.
     */
    private int magazinePageToPagerPage(int magPageNr) {
        int pagerPageNr;
        int startOffset = mMagazineContent.getSettings().startsWith2Pages() ? 1 : 0;
        if(magPageNr%2==0){
            pagerPageNr = magPageNr/2 - startOffset;
        }
        else {
            pagerPageNr = magPageNr/2;
        }
        return pagerPageNr;
    }

    /**
     * Used after a pager jump. It sets which half the target fragment presents through
     * setRightPage or setLeftPage instead of scrolling, and leaves a fragment the adapter does not
     * hold alone.
     */
    private void setMustShowRightPage(int pagerPageNr, boolean mustShowRightPage) {
        MagazineAdapter adapter = (MagazineAdapter)mMagazinePager.getAdapter();
        if(adapter.getFragments().size() > pagerPageNr){
            DoublePageFragment fragment =  (DoublePageFragment)adapter.getFragments().get(pagerPageNr);
            if(fragment != null){
                if(mustShowRightPage){
                    fragment.setRightPage();
                }
                else{
                    fragment.setLeftPage();
                }
            }
        }
    }

    @Override
    public void onSingleTapUp(Object caller) {
        // A single tap toggles the action bar, and showing it restarts the auto-hide timer.
        mActionBarVisibility.showOrHideActionBar();
    }

    @Override
    public void onPageSideChanged(boolean mustShowRightPage) {
        if(mustShowRightPage){
            mIsRightPageSelected = true;
            setTextForJumpToPage();
        }
        else{
            mIsRightPageSelected = false;
            setTextForJumpToPage();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mConfigurationChanged = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mConfigurationChanged = false;
            }
        }, CONFIGURATION_CHANGE_DELAY_TIME);

        hidePopupWindows(true);
        mPopupWindowWidth = Dimensions.getPopupWindowWidth(getResources());
        if(mMagazineSearchPopupWindow != null){
            // Moves and resizes the search popup to the new width at the right edge, 50 pixels
            // down, with its height wrapping the content.
            mMagazineSearchPopupWindow.update(Util.getScreenWidth(this) - mPopupWindowWidth, 50, mPopupWindowWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }

        mIsInPortraitMode = Util.deviceIsInPortrait(this);
        setTextForJumpToPage();

        if(mOuterObjectsContainer != null) {
            // Outer objects are detached now and reattached by the delayed runnable below, after
            // the pager has relaid out.
            mOuterObjectsContainer.removeContentBoxes();
            mOuterObjectsContainer.removeElementsFromViewGroup();
        }
        if(mMagazinePager != null) {
            if (mMagazinePager.getAdapter() != null) {
                mMagazinePager.getAdapter().notifyDataSetChanged();
                ((MagazineAdapter)mMagazinePager.getAdapter()).configurationChanged(newConfig);
            }
            mMagazinePager.requestLayout();
            mMagazinePager.invalidate();
        }
        // Runs once the new layout has had time to settle. Left and right elements are removed
        // from their old neighbours before everything is added again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateOuterObjects();
                if(mOuterObjectsContainer != null){
                    mOuterObjectsContainer.removeLeftRightElementsFromViewGroups();
                    mOuterObjectsContainer.addElementsToViewGroup();
                }
            }
        }, CONFIGURATION_CHANGE_DELAY_TIME);
        mLoadProgressHandler.setIsInPortrait(mIsInPortraitMode);
    }

    /**
     * Fetches the magazine content XML. For-sale readers and unregistered purchases request the
     * URL with &t appended, while registered or unknown registration uses the plain URL. A result
     * with pages initialises the viewer, and an empty page list is routed through onDownloadAbort.
     */
    private void downloadMagazine(String magID,final int ownerID){
        final MagazineXmlDownloader xmlDownloader = new MagazineXmlDownloader(getCacheDir(), this);
        String magUrl;
        if(mIsForSale){
            magUrl = Util.getMagazineContentXmlUrl(magID)+"&t";
        }
        else{
            if(mIsPurchaseRegistered != null){
                if(mIsPurchaseRegistered){
                    magUrl = Util.getMagazineContentXmlUrl(magID);
                }
                else{
                    magUrl = Util.getMagazineContentXmlUrl(magID)+"&t";
                }
            }
            else{
                magUrl = Util.getMagazineContentXmlUrl(magID);
            }
        }
        xmlDownloader.downloadXml(magUrl,new DataDownloadListener<MagazineContent>() {
            @Override
            public void onBytesReceived(int bytesReceived, int dataSize) {
            }

            @Override
            public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
                Util.startLoadingAnimation(MagazineViewerAbstract.this);
            }

            @Override
            public void onDownloadComplete(MagazineContent data, boolean memoryCacheHit) {
                // A null result only stops the animation, so the viewer stays empty without an
                // alert.
                if (data!=null){
                    if(data.getPageList().size()!=0){
                        initializeMagazineData(data);
                    }
                    else{
                        onDownloadAbort(false, "No pages in the magazine.");
                    }
                }
                Util.stopLoadingAnimation();
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                DownloadInterface download = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(MagazineViewerAbstract.this);
                MagazineOfflineCheck check = new MagazineOfflineCheck(MagazineViewerAbstract.this);
                final MagazineContent data = check.getMagazineXml(false,0L, magID,ownerID,0,0);
                if (data!=null){
                    if(data.getPageList().size()!=0){

                        if(download.select(DatabaseFacade.getActiveUserID(MagazineViewerAbstract.this), magID).size()==0)
                            showInternetConnectionLostAlert(null);
                        initializeMagazineData(data);
                    }
                    else{
                        showInternetConnectionLostAlert(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                }
                else {
                    showInternetConnectionLostAlert(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                Util.stopLoadingAnimation();
            }
        });
    }

    /**
     * Sends an HTTPS HEAD request for the thumbnail zip off the main thread. On success it shows
     * the thumbnail menu item under the same purchase rule as onCreateOptionsMenu.
     */
    private class ThumbnailsArchiveCheck extends AsyncTaskThreadPool<Void, Void, Boolean>{

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result leaves mHasThumbnails unchanged.
            if(result){
                mHasThumbnails = result;
                if(mHasThumbnails){
                    if(getPurchaseState(mIsForSale, mIsPurchaseRegistered) == PURCHASE_STATE_PURCHASED_OR_FREE ||
                            !mThumbnailsDisabledForTeaser){
                        MenuItem item  = mOptionsMenu.findItem(R.id.magazine_viewer_thumbnail_button);
                        if(item != null){
                            item.setVisible(true);
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean exists;
            try {
                final URL url = new URL(
                        Util.getThumbnailsZipFileUrl(mOwnerId, mMagID));
                final HttpsURLConnection urlConnection =  (HttpsURLConnection)url.openConnection();
                // setFollowRedirects is a static setting, so it applies to HttpURLConnection
                // instances created later in the process.
                HttpsURLConnection.setFollowRedirects(true);
                urlConnection.setRequestMethod("HEAD");
                // Only status 200 counts as present. Any other status, or an IOException, gives
                // false.
                exists = (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) ? true : false;
            } catch (IOException e) {
                e.printStackTrace();
                exists = false;
            }
            return exists;
        }
    }

    /**
     * Installs downloaded or offline content. It polls every 500 ms until the options menu exists
     * and then checks for thumbnails, sets the pager adapter, loads the magazine-wide back objects
     * into the outer container, shows the action bar and posts the jump to the start page.
     */
    private void initializeMagazineData(MagazineContent data){
        final Handler beforeoptionsmenuhandler = new Handler();
        final Runnable beforeoptionsmenushow = new Runnable() {
            @Override
            public void run() {
                // onCreateOptionsMenu may run after content arrives, so the check reposts itself
                // until mOptionsMenu is set.
                if(mOptionsMenu == null){
                    beforeoptionsmenuhandler.postDelayed(this, 500);
                }
                else{
                    // When Util reports no connection, thumbnails count as available if their
                    // local directory exists. Otherwise the remote archive is probed on the thread
                    // pool.
                    if(!Util.checkForInternetConnection()){
                        //check if thumbnails from archive available
                        File f = null;
                        try {
                            f = new File(Paths.getPath(MagazineViewerAbstract.this, Paths.PathType.MAG_THUMBNAILS, mMagID));
                        } catch (Paths.MediaNotMountedException e) {
                            e.printStackTrace();
                        }
                        if(f != null && f.exists() && f.isDirectory()){
                            mHasThumbnails = true;
                            if(mHasThumbnails){
                                if(getPurchaseState(mIsForSale, mIsPurchaseRegistered) == PURCHASE_STATE_PURCHASED_OR_FREE ||
                                        !mThumbnailsDisabledForTeaser){
                                    mOptionsMenu.findItem(R.id.magazine_viewer_thumbnail_button).setVisible(true);
                                }
                            }

                        }
                    }
                    else{
                        final ThumbnailsArchiveCheck check = new ThumbnailsArchiveCheck();
                        check.executeOnThreadPool();
                    }
                }
            }
        };
        beforeoptionsmenuhandler.post(beforeoptionsmenushow);

        mMagazineContent = data;
        // Keeps one item on each side of the current one created by the pager.
        mMagazinePager.setOffscreenPageLimit(1);
        mMagazinePager.setAdapter(new MagazineAdapter(getSupportFragmentManager(),mMagazinePager));

        // The container starts without a page object. setPage gives it the back objects, and then
        // init, preload and load run in that order.
        mOuterObjectsContainer = new MagazineOuterObjectsContainer(null);
        mOuterObjectsContainer.setPage(mMagazineContent.getBackObjects());
        mOuterObjectsContainer.init(0, MagazineSettings.AnimationType.NONE);
        mOuterObjectsContainer.preload();
        mOuterObjectsContainer.load();

        mActionBarVisibility.showActionBar();

        // mCurrentPage starts at the target position, so the onPageSelected caused by the initial
        // jump counts as no change and records no page event.
        mCurrentPage = magazinePageToPagerPage(mStartFromMagazinePage);
        mPageWasReallyChanged = false;
        Handler handler = new Handler();
        // Posted so the adapter set above is attached before the jump. setTextForJumpToPage(0)
        // first builds an indicator for item 0, whose statistics event is skipped when its pages
        // lie before the start page.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setTextForJumpToPage(0);
                jumpToMagazinePage(mStartFromMagazinePage);
            }
        });
    }

    /**
     * Shows a connection-lost dialog with only an OK button. The given listener, which may be
     * null, runs on dismissal, and nothing is shown while the activity is finishing.
     */
    private void showInternetConnectionLostAlert(final DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(MagazineViewerAbstract.this).create();

        alertDialog.setTitle(R.string.internet_connection_lost_title);
        alertDialog.setMessage(getString(R.string.internet_connection_lost_message));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_btn_label),
                (DialogInterface.OnClickListener)null);
        alertDialog.setOnDismissListener(onDismissListener);

        //show dialog if activity active
        if(!isFinishing()){
            alertDialog.show();
        }
    }

    /**
     * Asks a for-sale reader to buy, or an unregistered buyer to restore, with at most one dialog
     * at a time. The positive button returns RESULT_OK with ACTION_SHOW_PRODUCTS and both magazine
     * ids, or with ACTION_SHOW_RESTORE, and finishes. Cancel allows the alert again, and purchased
     * or free magazines get no dialog.
     */
    private void showPurchaseAlert(){
        if(!mPurchaseAlertShown){
            String alertTitle = "title";
            String alertMessage = "";
            String buttonText = "";
            boolean showAlert = false;
            AlertDialog.Builder alertDialogBuilder;
            DialogInterface.OnClickListener okClickListener = null;
            switch (getPurchaseState(mIsForSale, mIsPurchaseRegistered)) {
                case MagazineViewerAbstract.PURCHASE_STATE_FOR_SALE:
                    alertTitle = mMagTitle;
                    alertMessage = getString(R.string.purchase_to_read_more);
                    buttonText = getString(R.string.purchase);
                    showAlert = true;
                    okClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE_YES, null, 0);
                            final Intent data = new Intent();
                            data.putExtra(ACTION_ON_CLOSE_EXTRA, ACTION_SHOW_PRODUCTS);
                            data.putExtra(MAG_ID_EXTRA, mMagID);
                            data.putExtra(EXTERNAL_MAG_ID_EXTRA, mExternalMagID);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    };
                    break;
                case MagazineViewerAbstract.PURCHASE_STATE_PURCHASED_NOT_REGISTERED:
                    alertTitle = mMagTitle;
                    alertMessage = getString(R.string.restore_purchases_to_read_more);
                    buttonText = getString(R.string.restore_purchases);
                    showAlert = true;
                    okClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE_YES, null, 0);
                            final Intent data = new Intent();
                            data.putExtra(ACTION_ON_CLOSE_EXTRA, ACTION_SHOW_RESTORE);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    };
                    break;
            }
            if(showAlert){
                mPurchaseAlertShown = true;
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(R.drawable.ic_launcher);
                alertDialogBuilder.setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setPositiveButton(buttonText, okClickListener)
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE_NO, null, 0);
                                mPurchaseAlertShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE_NO, null, 0);
                                mPurchaseAlertShown = false;
                            }
                        });
                // The tracking event fires for every dialog built, even when it is not shown
                // because the activity is finishing.
                mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE, null, 0);

                //show dialog if activity is active
                if(!isFinishing()){
                    alertDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Outer objects container for the magazine-wide back objects. It places views into the visible
     * fragment, or into the fragments before and after it for elements reaching into neighbours,
     * and removes each view from whatever parent holds it.
     */
    private class MagazineOuterObjectsContainer extends MagazineObjectsContainerAbstract {

        public MagazineOuterObjectsContainer(MagazinePageObject pageObject) {
            super(pageObject, true);
        }

        public void removeContentBoxes() {
            //close and remove box views from parent view groups
            for (MagazineContentBox contentBox : mContentBoxes) {
                if (contentBox.close(false)) {
                    doRemoveView(contentBox);
                }
            }
        }

        @Override
        protected void doAddToLeftView(View view, int zAdjust) {
            DoublePageFragment doublePageFragment = getLeftDoublePageFragment();
            if(doublePageFragment != null) {
                doublePageFragment.addElementOrContentBoxView(view, zAdjust);
            }
        }

        @Override
        protected void doAddToRightView(View view, int zAdjust) {
            DoublePageFragment doublePageFragment = getRightDoublePageFragment();
            if(doublePageFragment != null) {
                doublePageFragment.addElementOrContentBoxView(view, zAdjust);
            }
        }

        @Override
        protected void doAddView(View view, int zAdjust) {
            DoublePageFragment doublePageFragment = getVisibleDoublePageFragment();
            if(doublePageFragment != null) {
                doublePageFragment.addElementOrContentBoxView(view, zAdjust);
            }
        }

        @Override
        protected void doSetBackgroundColor(int backgroundColor) {

        }

        @Override
        protected void doRemoveView(View view) {
            final ViewParent parent = view.getParent();
            if(parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(view);
            }
        }

        @Override
        protected Context doGetContext() {
            return MagazineViewerAbstract.this;
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            return false;
        }

        @Override
        protected void onPageObjectLoaded(int loadedObjects, int totalObjects) {
            // Feeds the loading progress of outer objects into the shared progress bar.
            mLoadProgressHandler.updateOuterObjectsProgress(loadedObjects, totalObjects);
        }
    }

    /**
     * Hides the action bar 10 seconds after it was shown and postpones the hide while a popup is
     * open. Showing, hiding and toggling each remove the pending hide first, so at most one is
     * queued.
     */
    private class ActionBarVisibilityManager {
        private static final int ACTION_BAR_HIDE_DELAY_TIME = 10000; //10 seconds
        private final Handler mHandler = new Handler();

        public ActionBarVisibilityManager() {
        }

        public void showActionBar() {
            //first remove callbacks, otherwise they build up
            mHandler.removeCallbacks(mHideRunnable);
            mHandler.postDelayed(mHideRunnable, ACTION_BAR_HIDE_DELAY_TIME);
            MagazineViewerAbstract.this.showActionBar();
        }

        public void hideActionBar() {
            mHandler.removeCallbacks(mHideRunnable);
            MagazineViewerAbstract.this.hideActionBar();
            // Hiding the bar also closes the popups and the keyboard.
            hidePopupWindows(true);
        }

        public void showOrHideActionBar(){
            mHandler.removeCallbacks(mHideRunnable);
            if(isActionBarVisible()){
                hideActionBar();
            }
            else{
                showActionBar();
            }
        }

        private final Runnable mHideRunnable = new Runnable() {
            @Override
            public void run() {
              // While a popup is open, the hide is rescheduled for another full delay instead of
              // being dropped.
              if(!arePopupWindowsVisible()) {
                  hideActionBar();
              } else {
                  mHandler.removeCallbacks(mHideRunnable);
                  mHandler.postDelayed(mHideRunnable, ACTION_BAR_HIDE_DELAY_TIME);
              }
            }
        };
    }

    /**
     * Pager adapter with one DoublePageFragment per item. Its page change listener tracks page
     * timing, loads the settled fragment, picks the visible half in portrait, moves outer objects
     * off the page during a drag, and raises the purchase alert when the user pulls past the last
     * item.
     */
    private class MagazineAdapter extends MagazinePagerAdapter{

        /**
         * These flags stop onPageScrolled from calling setRightPage or setLeftPage on every scroll
         * frame, and setting one clears the other.
         */
        private boolean mIsRightSet = false;
        private boolean mIsLeftSet = false;
        /**
         * Previous positionOffset, compared to tell scrolling toward the next item from scrolling
         * back.
         */
        private float mLastOffset = -1f;
        /**
         * Position from the previous onPageScrolled, used to detect repeated reports of the same
         * position.
         */
        private int mPrevPosition = -1;
        /**
         * Ensures the PAGE timer for page 1 starts only the first time item 0 is created.
         */
        private boolean mFirstStart = true;

        public MagazineAdapter(FragmentManager fm, final ViewPager vPager){
            super(fm);

            vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                // Message codes: MOVE_TO_PAGE puts outer objects back onto the page, and
                // MOVE_OUTSIDE lifts them into the outer container during a drag.
                private final int MOVE_TO_PAGE = 0;
                private final int MOVE_OUTSIDE = 1;

                private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
                private final Handler mHandler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MOVE_TO_PAGE:
                                if(Util.deviceIsInPortrait(MagazineViewerAbstract.this)){
                                    mOuterObjectsContainer.removeLeftRightElementsFromViewGroups();
                                    mOuterObjectsContainer.addElementsToViewGroup();
                                }
                                else{
                                    // In landscape the objects move only if they are currently off
                                    // the page, with positions scaled by the inverse of the
                                    // fragment's zoom.
                                    if(!mOuterObjectsOnPage) {
                                        if(mCurrentFragment != null) {
                                            mOuterObjectsContainer.prepareElementsForPagePositioning(1.0f / mCurrentFragment.getScale(),
                                                    mCurrentFragment.getContentLeftPadding(),
                                                    mCurrentFragment.getContentTopPadding());
                                        }
                                        mOuterObjectsContainer.addElementsToViewGroup();
                                        mOuterObjectsOnPage = true;
                                    }
                                }
                                updateOuterObjects();
                                break;
                            case MOVE_OUTSIDE:
                                if(Util.deviceIsInPortrait(MagazineViewerAbstract.this)){
                                    updateOriginForLeftRightElements();

                                    // In portrait the neighbouring items receive their halves, so
                                    // elements spanning two items stay visible while dragging.
                                    mOuterObjectsContainer.addLeftElementsToViewGroup();
                                    mOuterObjectsContainer.addRightElementsToViewGroup();
                                }
                                else{
                                    if(mOuterObjectsOnPage) {
                                        if(mCurrentFragment != null) {
                                            mOuterObjectsContainer.prepareElementsForOutsidePositioning(
                                                    mCurrentFragment.getScale(),
                                                    mCurrentFragment.getContentLeftPadding(),
                                                    mCurrentFragment.getContentTopPadding());
                                        }
                                        // Landscape drags place the elements in the magazine
                                        // container around the pager, positioned for the current
                                        // zoom, and mark them as off the page.
                                        mOuterObjectsContainer.addElementsToViewGroup((ViewGroup)findViewById(R.id.magazine_container),
                                                findViewById(R.id.viewPager_container));
                                        mOuterObjectsOnPage = false;
                                    }
                                }
                                break;
                        }
                    }
                };

                // Outer objects start attached to the page.
                private boolean mOuterObjectsOnPage = true;

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    //stop time tracking event of the page change if page actually changed.

                    if(position != mCurrentPage){
                        mTrackingManager.stopTimeTrakingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.PAGE), false);
                        mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.PAGE);
                        mPageWasReallyChanged = true;

                        int page;
                        if(mMagazineContent.getSettings().startsWith2Pages()){
                            page = (position*2)+1;
                        }
                        else{
                            page = position*2;
                            if(position == 0){
                                page = 1;
                            }
                        }
                        mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.PAGE,
                                mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE, String.valueOf(page)));
                        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAGE, String.valueOf(page), 0);
                        mCurrentPage = position;
                    }
                    else{
                        mPageWasReallyChanged = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When idle after a real change, it hides the old fragment, then obtains,
                    // loads and shows the fragment at mCurrentPage. In any idle state the outer
                    // objects return to the page 200 ms later, and a drag cancels that and lifts
                    // them off at once.
                    mScrollState = state;
                    if(state == ViewPager.SCROLL_STATE_IDLE){
                        Log.d(LOG_TAG, "ViewPager idle");
                        if(mPageWasReallyChanged) {
                            mPageWasReallyChanged = false;
                            if(mCurrentFragment != null) {
                                mCurrentFragment.setElementsVisible(false);
                            }

                            mCurrentFragment = (DoublePageFragment)MagazineAdapter.super.instantiateItem(
                                    vPager, mCurrentPage);
                            mCurrentFragment.load();
                            mCurrentFragment.setElementsVisible(true);

                            setTextForJumpToPage(mCurrentPage);
                        }

                        mHandler.removeMessages(MOVE_TO_PAGE);
                        mHandler.sendEmptyMessageDelayed(MOVE_TO_PAGE, 200L);

                    }
                    else if(state == ViewPager.SCROLL_STATE_DRAGGING){
                        Log.d(LOG_TAG, "ViewPager dragging");

                        mHandler.removeMessages(MOVE_TO_PAGE);
                        mHandler.sendEmptyMessage(MOVE_OUTSIDE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                    // Any scroll closes open popups.
                    if(arePopupWindowsVisible()){
                        MagazineViewerAbstract.this.hidePopupWindows(true);
                    }

                        // In portrait, scrolling forward makes the next item present its left
                        // half, and scrolling back makes the current item present its right half.
                        // Each call happens once until the direction flips.
                        if (mLastOffset < positionOffset && mIsInPortraitMode) {
                        //if offset is higher than last, the following fragment becomes visible
                        //so it has to show its left page
                        if (MagazineAdapter.this.getFragments().size() > position + 1) {
                            if (mIsLeftSet == false) {
                                DoublePageFragment fragment = (DoublePageFragment) MagazineAdapter.this.getFragments().get(position + 1);
                                if (fragment != null) {
                                    mIsRightSet = false;
                                    mIsLeftSet = true;
                                    fragment.setLeftPage();
                                }
                            }
                        }
                    } else if (positionOffsetPixels != 0 && mIsInPortraitMode) {
                        //otherwise the fragment at the current position has to show its right page
                        if (MagazineAdapter.this.getFragments().size() > position) {
                            if(mIsRightSet == false) {
                                DoublePageFragment fragment = (DoublePageFragment) MagazineAdapter.this.getFragments().get(position);
                                if (fragment != null) {
                                    mIsRightSet = true;
                                    mIsLeftSet = false;
                                    fragment.setRightPage();
                                }
                            }
                        }
                    }
                    mLastOffset = positionOffset;

                    // While the pager is off-centre, a displacement of more than half the pager
                    // width selects the left half and anything less selects the right half. The
                    // indicator is then refreshed.
                    if(positionOffsetPixels != 0){
                        if(Math.abs(positionOffsetPixels) > vPager.getMeasuredWidth()/2){
                            mIsRightPageSelected = false;
                        }
                        else{
                            mIsRightPageSelected = true;
                        }

                        setTextForJumpToPage();
                    }

                    // Checks for the user pulling against the end: the pager is settled (offset 0)
                    // on the last item and reports the same position again. A right page is
                    // halved and rounded, a left page alone gives its half plus one, and the alert
                    // fires when the result equals the item count. For example, a two-page-start
                    // issue of 10 pages has 5 items, the last shows {9, 10}, and round(10/2) = 5;
                    // a 4-page issue after a lone cover has 3 items, the last shows {4}, 4/2+1 = 3.
                    if(positionOffset == 0 && mPrevPosition == position && position == MagazineAdapter.this.getCount()-1){
                        int magazinePage = 0;
                        int[] visiblePages = convertPagerPageToMagazinePage(position);
                        if(visiblePages[1] != -1){
                            magazinePage = Math.round(visiblePages[1]/2f);
                        }
                        else if(visiblePages[0] != -1){
                            magazinePage = visiblePages[0]/2 + 1;
                        }
                        if(mIsInPortraitMode){
                            if(visiblePages[1] != -1){
                                if(magazinePage==MagazineAdapter.this.getCount()) {
                                    Log.i(LOG_TAG, "show purchase alert");
                                    showPurchaseAlert();
                                }
                            }
                            else {
                                if (magazinePage == MagazineAdapter.this.getCount()) {
                                    Log.i(LOG_TAG, "show purchase alert");
                                    showPurchaseAlert();
                                }
                            }
                        }
                        else {
                            if(magazinePage==MagazineAdapter.this.getCount()) {
                                Log.i(LOG_TAG, "show purchase alert");
                                showPurchaseAlert();
                            }
                        }

                    }
                    // Any scroll cancels the pending move back to the page. A repeat of the same
                    // position while neither dragging nor settling schedules it again 100 ms
                    // later.
                    mHandler.removeMessages(MOVE_TO_PAGE);
                    if(mPrevPosition == position){
                        if(mScrollState != ViewPager.SCROLL_STATE_DRAGGING &&
                           mScrollState != ViewPager.SCROLL_STATE_SETTLING ){
                            mHandler.sendEmptyMessageDelayed(MOVE_TO_PAGE, 100L);
                        }
                    }
                    mPrevPosition = position;
                }
            });
        }

        @Override
        public Fragment getItem(int position) {
            final DoublePageFragment fragment = new DoublePageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);

            fragment.initialize(position, MagazineViewerAbstract.this);
            fragment.preload();

            if(position == 0){
                fragment.load();
            }

            if(mFirstStart && position==0){
                mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.PAGE,
                    mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE, String.valueOf(1)));
                mFirstStart = false;
            }
            return fragment;
        }

        /**
         * One fragment per double page. With a two-page start, 10 pages give (10+1)/2 = 5 items
         * (1-2 … 9-10). Otherwise 10 pages give (10+2)/2 = 6 items: the lone cover, then 2-3 … 10,
         * whose right side is empty.
         */
        @Override
        public int getCount() {
            if(mMagazineContent.getSettings().startsWith2Pages()){
                //number of half double pages (number of fragments) depends if magazine starts with right or left page
                return (mMagazineContent.getPageList().size()+1)/2;
            }
            else{
                //number of double pages (number of fragments) depends if magazine starts with right or left page, if left a blank right page is added
                return (mMagazineContent.getPageList().size()+2)/2;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each fragment is unloaded before the superclass removes it.
            DoublePageFragment fragment = (DoublePageFragment)object;
            fragment.unload();
            super.destroyItem(container,position, object);
        }

        public void configurationChanged(Configuration config){
            // Forwards the new configuration to every fragment the adapter holds, skipping null
            // slots.
            final ArrayList<Fragment> fragments = getFragments();
            for(Fragment fragment : fragments){
                if(fragment != null){
                    ((DoublePageFragment)fragment).configurationChanged(config);
                }
            }
        }

    }

}

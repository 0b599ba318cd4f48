/*
 * Drives the cover screen: onCreate wires the gallery, the info panel and the category button,
 * registers the payment receiver, and starts and binds the download service; then loadCoverList
 * fetches the list and showPage cuts the gallery's page out of it. mSelectedCoverItem is the state
 * everything shares: the gallery's selection sets it through showMagazineInfo, and the action
 * button, progress updates, downloads and payment callbacks all act on it. Paging, the deep link
 * and showing products after a teaser need the cover list loaded first, and each does nothing
 * until it is. onDestroy releases the popup, the receiver and the binding.
 */
package com.zenratra.keosklib.cover;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.AbstractConnectionMonitoringActivity;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.payment.PricesPopupWindow;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineViewerAbstract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import database.Purchase;

/**
 * The cover manager from Honeycomb on: loads the cover list of the server and shows it in the cover
 * flow, 15 a page with back and forward buttons, with the selected magazine's info; its download
 * category shows the magazines on the device. A tap on a magazine for sale opens its prices, one on
 * a free or bought magazine downloads it or, once it is on the device, opens the viewer. A deep
 * link's extras (mag_ext_id, page) open that magazine at that page.
 */
public class CoverManagerActionBar extends AbstractConnectionMonitoringActivity
        implements MagazineOverviewDatasource, GalleryAdapter.GalleryItemLoadListener, ProgressUpdate {

    private static final String LOG_TAG = CoverManagerActionBar.class.getSimpleName();

    /** Covers on a page, as GalleryAdapter pages them. */
    private static final int COVERS_PER_PAGE = 15;
    /** The category of a kiosk app's cover list: all magazines. */
    private static final int ALL_MAGAZINES_CATEGORY_ID = 1;
    /** The extras of a deep link, as CoverManagerStartup passes them on. */
    private static final String DEEPLINK_MAGAZINE_EXTRA = "mag_ext_id";
    private static final String DEEPLINK_PAGE_EXTRA = "page";

    /**
     * Kept for the activity's whole life, so a reload after a lost connection goes through the
     * same downloader and its cache.
     */
    private CoverXmlDownloader mCoverXmlDownloader;
    /** The whole cover list of the server, null until it is loaded. */
    private CoverItemList mCoverItemList;
    /** The covers of the shown page or of the download category. */
    private List<CoverItem> mShownCoverItems = new ArrayList<CoverItem>();
    /** The index of the shown page of 15. */
    private int mCoverOffset = 0;
    /**
     * Toggled by the category button; while true the list is not paged and there is no back
     * button.
     */
    private boolean mIsInDownloadCategory = false;
    /**
     * Counted over all pages, or over the magazines on the device in the download category;
     * GalleryAdapter reads it through getMagazineNumberInCategory.
     */
    private int mMagazineNumberInCategory = 0;

    private Gallery mGallery;
    private GalleryAdapter mGalleryAdapter;
    private Button mCategoryButton;
    private View mMagazineInfoLayout;
    private TextView mMagazineTitleText;
    private TextView mMagazineDetailsText;
    private Button mMagazineActionButton;
    private ProgressBar mDownloadProgressBar;
    /**
     * The magazine whose info is shown; the action button, download progress and payment outcomes
     * all refer to it, and null means the info panel is hidden.
     */
    private CoverItem mSelectedCoverItem;

    private PricesPopupWindow mPricesPopupWindow;
    /**
     * Null until the binding connects and again after it drops, so each use here checks for null.
     */
    private MagazineDownloadService mMagazineDownloadService;

    /** The deep link's magazine (external id) and page, until the cover list opens it. */
    private String mDeeplinkMagazineExternalId;
    /**
     * Kept as text; openDeeplinkMagazine reads it as a page number only if it is an integer.
     */
    private String mDeeplinkPage;

    private final ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMagazineDownloadService = ((MagazineDownloadService.MagazineDownloadBinder) service).getService();
            // Registers this activity for progress callbacks as soon as the service is reachable.
            mMagazineDownloadService.setProgressUpdateListener(CoverManagerActionBar.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mMagazineDownloadService = null;
        }
    };

    /** Starts the purchases that the prices popup asks for and shows their outcome. */
    private final PaymentBroadcastReceiver mPaymentReceiver = new PaymentBroadcastReceiver() {
        @Override
        protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
            try {
                // The purchase screen's result comes back to onActivityResult under the same
                // request code, which is how it reaches PaymentDispatcher.
                startIntentSenderForResult(purchaseIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(LOG_TAG, "purchase not started: " + e.getMessage());
            }
        }

        @Override
        protected void onPurchaseFinished(String magazineID) {
            // Re-reads the purchase from the database, so the action button turns from buy to read
            // or download.
            showMagazineInfo(mSelectedCoverItem);
        }

        @Override
        protected void onPurchaseFailed(String magazineID, String errorMessage) {
            Toast.makeText(CoverManagerActionBar.this, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onRestoreFinished(ArrayList<String> magazineIDs) {
            showMagazineInfo(mSelectedCoverItem);
        }

        @Override
        protected void onSynchronizePurchasesFinished(ArrayList<String> magazineIDs) {
            showMagazineInfo(mSelectedCoverItem);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_flow_layout);

        // Read before the cover list loads, since openDeeplinkMagazine runs only once the list
        // arrives.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mDeeplinkMagazineExternalId = extras.getString(DEEPLINK_MAGAZINE_EXTRA);
            mDeeplinkPage = extras.getString(DEEPLINK_PAGE_EXTRA);
        }

        mCoverXmlDownloader = new CoverXmlDownloader(getCacheDir(), this);
        // Starts with an empty list; the covers arrive through showPage once loadCoverList is
        // done.
        mGalleryAdapter = new GalleryAdapter(this, this, new CoverItemList());
        mGalleryAdapter.setItemLoadListener(this);
        mGallery = (Gallery) findViewById(R.id.cover_flow_view);
        mGallery.setSpacing(CoverflowItemValues.getMagazineOverlapSize(this));
        mGallery.setAdapter(mGalleryAdapter);
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection change, also the one that showPage makes, refreshes the info
                // panel; a navigation button gives null and hides it.
                showMagazineInfo(getCoverItemAt(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showMagazineInfo(null);
            }
        });
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CoverItem coverItem = getCoverItemAt(position);
                // A cover acts as the action button would; a null item is a navigation button. For
                // example, on page 2 with a back button, position 0 goes to page 1, while the
                // forward button's position has no cover and goes to page 3, which showPage clamps
                // to the last page.
                if (coverItem != null) {
                    openMagazine(coverItem);
                } else {
                    // the back button is the first item, the forward button the last
                    showPage(position == 0 ? mCoverOffset - 1 : mCoverOffset + 1);
                }
            }
        });

        mCategoryButton = (Button) findViewById(R.id.name_of_category);
        mCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap switches between all magazines and those on the device and starts again
                // at the first page.
                mIsInDownloadCategory = !mIsInDownloadCategory;
                mCategoryButton.setText(mIsInDownloadCategory ? R.string.back_to_categories : R.string.download_category_button);
                showPage(0);
            }
        });
        mMagazineInfoLayout = findViewById(R.id.magazine_info_layout);
        mMagazineTitleText = (TextView) findViewById(R.id.magazine_title_text);
        mMagazineDetailsText = (TextView) findViewById(R.id.magazine_details_text);
        mDownloadProgressBar = (ProgressBar) findViewById(R.id.magazine_download_progress_bar);
        mMagazineActionButton = (Button) findViewById(R.id.magazine_download_button);
        mMagazineActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on whatever is selected; openMagazine returns at once when nothing is.
                openMagazine(mSelectedCoverItem);
            }
        });

        // Registered before any purchase can be started from this screen, so every outcome reaches
        // mPaymentReceiver.
        PaymentDispatcher.registerBroadcastReceiver(this, mPaymentReceiver);
        // started as well as bound, so that downloads go on while no cover manager is there
        final Intent downloadServiceIntent = new Intent(this, MagazineDownloadService.class);
        startService(downloadServiceIntent);
        // The binding delivers the service object to mDownloadServiceConnection; until then
        // downloadMagazine cannot hand off a magazine.
        bindService(downloadServiceIntent, mDownloadServiceConnection, BIND_AUTO_CREATE);

        // Loads at once; onConnectionEstablished loads again when the connection comes back.
        loadCoverList();
    }

    @Override
    protected void onDestroy() {
        // A popup still showing would outlive the activity that owns its window.
        if (mPricesPopupWindow != null && mPricesPopupWindow.isShowing()) {
            mPricesPopupWindow.dismiss();
        }
        // Stops the adapter's running downloads before the activity goes away.
        mGalleryAdapter.stopDownloads();
        PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentReceiver);
        if (mMagazineDownloadService != null) {
            // The service keeps running after the unbind, so it must stop calling back into this
            // activity.
            mMagazineDownloadService.setProgressUpdateListener(null);
        }
        // Unbinding does not stop the service, since it was also started.
        unbindService(mDownloadServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code other than the viewer's belongs to a purchase started through
        // mPaymentReceiver.
        if (requestCode != MagazineViewerAbstract.REQUEST_ACTION_ON_CLOSE) {
            // the answer of the store's purchase screen
            PaymentDispatcher.handlePurchaseIntentResult(this, requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null) {
            // the viewer closed at the end of a teaser, asking to buy or to restore
            switch (data.getIntExtra(MagazineViewerAbstract.ACTION_ON_CLOSE_EXTRA, -1)) {
                case MagazineViewerAbstract.ACTION_SHOW_PRODUCTS:
                    final String magId = data.getStringExtra(MagazineViewerAbstract.MAG_ID_EXTRA);
                    // The list may not have loaded yet or may not hold the magazine; then no
                    // prices are shown.
                    final CoverItem coverItem = mCoverItemList == null ? null : mCoverItemList.getCoverForMagID(magId);
                    if (coverItem != null) {
                        showPrices(coverItem);
                    }
                    break;
                case MagazineViewerAbstract.ACTION_SHOW_RESTORE:
                    // The outcome arrives at mPaymentReceiver's onRestoreFinished, which redraws
                    // the info.
                    PaymentDispatcher.restorePurchases(this);
                    break;
                default:
                    break;
            }
        }
    }

    // *********************************
    // * MagazineOverviewDatasource    *
    // *********************************
    @Override
    public int getMagazineNumberInCategory() {
        return mMagazineNumberInCategory;
    }

    @Override
    public int getMagazineCoverOffset() {
        return mCoverOffset;
    }

    @Override
    public boolean isInDownloadCategory() {
        return mIsInDownloadCategory;
    }

    @Override
    public boolean isInSearchResults() {
        // the cover manager has no search
        return false;
    }

    @Override
    public void onFirstItemLoaded(Object first) {
        // Only fills an empty panel; a magazine the user has already selected stays shown.
        if (mSelectedCoverItem == null) {
            showMagazineInfo((CoverItem) first);
        }
    }

    // *********************************
    // * ProgressUpdate                *
    // *********************************
    @Override
    public void updateProgress(String magId, int progress, int filesToDownload) {
        // Progress for other magazines is ignored, and the bar is sized afresh each time: progress
        // 3 of 12 files fills a quarter.
        if (mSelectedCoverItem != null && mSelectedCoverItem.getMagId().equals(magId)) {
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mDownloadProgressBar.setMax(filesToDownload);
            mDownloadProgressBar.setProgress(progress);
        }
    }

    @Override
    public void magazineDownloadInterupted(String magId) {
        // Redrawing the info hides the progress bar and sets the button again, so after a complete
        // download it reads read.
        showMagazineInfo(mSelectedCoverItem);
    }

    @Override
    public void magazineDownloadComplete(String magId, int downloadedSize) {
        showMagazineInfo(mSelectedCoverItem);
    }

    /**
     * A restart shows nothing until its next progress update arrives.
     */
    @Override
    public void magazineDownloadRestarted(String magId) {
    }

    // *********************************
    // * Connection monitoring         *
    // *********************************
    @Override
    protected void onConnectionLost() {
        Toast.makeText(this, R.string.internet_off, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onConnectionEstablished() {
        // Reloads the whole list; a deep link that was not opened yet is opened then.
        loadCoverList();
    }

    @Override
    protected void onAuthentificationSucceeded() {
        // the active user may have changed, and with it the magazines on the device
        showPage(mCoverOffset);
    }

    @Override
    protected void onAuthentificationAborted(boolean pIsCancelled, String pErrorMessage) {
        // the base activity shows the error and closes
    }

    @Override
    protected void onAuthentificationAppTokenExpired(Date pOfflineTill, String pOfflineLink, String pMessage) {
        // the base activity shows the message and closes
    }

    @Override
    protected void onAuthentificationSucceededWithAppTokenWarning(Date pOfflineFrom, String pOfflineLink, String pMessage) {
        // the base activity shows the warning
    }

    // *********************************
    // * Private methods               *
    // *********************************

    /**
     * Loads the whole cover list of the server (a branded app's own, otherwise the kiosk's), then
     * shows its page and opens a deep link's magazine.
     */
    private void loadCoverList() {
        final String url = AppConfig.getInstance().isBrandedApp()
                ? Util.getCoverJSONUrlBrandedApp(0, 0)
                : Util.getCoverJSONUrl(ALL_MAGAZINES_CATEGORY_ID, 0, 0);
        mCoverXmlDownloader.downloadXml(url, new BaseDataDownloadListener<CoverItemList>() {
            @Override
            public void onDownloadComplete(CoverItemList data, boolean memoryCacheHit) {
                // A late result after the activity began to finish is dropped, and a null list
                // leaves the shown covers as they were.
                if (data == null || isFinishing()) {
                    return;
                }
                mCoverItemList = data;
                // Keeps the page that was shown, so a reload after a reconnection does not jump
                // back to the first page.
                showPage(mCoverOffset);
                openDeeplinkMagazine();
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                // A cancelled load stays silent; other failures tell the user, and the old list
                // stays.
                if (!cancelled) {
                    Toast.makeText(CoverManagerActionBar.this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows the page of the cover list, or in the download category every magazine on the device.
     */
    private void showPage(int offset) {
        // Nothing to page before the list has loaded, so calls from the category button or the
        // authentication do nothing then.
        if (mCoverItemList == null) {
            return;
        }
        final List<CoverItem> all = mCoverItemList.getCoverItems();
        final List<CoverItem> shown = new ArrayList<CoverItem>();
        // The download category checks every magazine against the database, so its count is that
        // of the magazines on the device.
        if (mIsInDownloadCategory) {
            for (CoverItem coverItem : all) {
                if (isOnDevice(coverItem)) {
                    shown.add(coverItem);
                }
            }
            mCoverOffset = 0;
            mMagazineNumberInCategory = shown.size();
        } else {
            // Clamps the page into range. With 31 covers the last page is 30 / 15 = 2, so a
            // request for page 5 shows page 2 with its one cover; with no covers, (0 - 1) / 15 is
            // 0 in integer division and the page is empty.
            mCoverOffset = Math.max(0, Math.min(offset, (all.size() - 1) / COVERS_PER_PAGE));
            final int start = mCoverOffset * COVERS_PER_PAGE;
            // Both ends are capped at the list size, so the last page may hold fewer than 15
            // covers.
            shown.addAll(all.subList(Math.min(start, all.size()), Math.min(start + COVERS_PER_PAGE, all.size())));
            mMagazineNumberInCategory = all.size();
        }
        // getCoverItemAt reads this list, so it must match what the adapter gets on the next line.
        mShownCoverItems = shown;
        mGalleryAdapter.setCoverItemList(new CoverItemList(shown));
        mGalleryAdapter.notifyDataSetChanged();
        // the first cover, behind the back button where there is one
        mGallery.setSelection(isBackButtonShown() ? 1 : 0);
        // Shows the first cover's info right away; an empty page hides the panel.
        showMagazineInfo(shown.isEmpty() ? null : shown.get(0));
    }

    /**
     * Shows the magazine's title, details and what a tap does (buy, read or download); null hides
     * the info.
     */
    private void showMagazineInfo(CoverItem coverItem) {
        // Set also for null, so later progress updates and payment refreshes find no magazine.
        mSelectedCoverItem = coverItem;
        if (coverItem == null) {
            mMagazineInfoLayout.setVisibility(View.INVISIBLE);
            return;
        }
        mMagazineInfoLayout.setVisibility(View.VISIBLE);
        mMagazineTitleText.setText(coverItem.getTitle());
        mMagazineDetailsText.setText(coverItem.getDescription());
        // Buying comes first: a magazine for sale with no purchase shows buy even when it is on
        // the device.
        if (isForSaleAndNotBought(coverItem)) {
            mMagazineActionButton.setText(R.string.buy_btn);
        } else if (isOnDevice(coverItem)) {
            mMagazineActionButton.setText(R.string.read_btn);
        } else {
            mMagazineActionButton.setText(R.string.download_btn);
        }
        // Hidden on every redraw; the next updateProgress for this magazine shows it again.
        mDownloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * A magazine for sale shows its prices; a free or bought one opens in the viewer where it is on
     * the device, otherwise it is downloaded.
     */
    private void openMagazine(CoverItem coverItem) {
        if (coverItem == null) {
            return;
        }
        // Decided in the same order as showMagazineInfo, so a tap does what the action button's
        // text says.
        if (isForSaleAndNotBought(coverItem)) {
            showPrices(coverItem);
        } else if (isOnDevice(coverItem)) {
            // at the resume point that the viewer kept, else at the first page
            openViewer(coverItem, Math.max(1, MagazineViewerAbstract.getPreferencesMagPage(this, coverItem.getMagId())));
        } else {
            downloadMagazine(coverItem);
        }
    }

    /**
     * Opens the deep link's magazine at its page, once.
     */
    private void openDeeplinkMagazine() {
        if (mDeeplinkMagazineExternalId == null) {
            return;
        }
        CoverItem deeplinkItem = null;
        // Matched by the external id, which the deep link carries, and the first match wins.
        for (CoverItem coverItem : mCoverItemList.getCoverItems()) {
            if (mDeeplinkMagazineExternalId.equals(coverItem.getMagazineExternalId())) {
                deeplinkItem = coverItem;
                break;
            }
        }
        // Cleared before opening, so a reload of the list after a reconnection does not open the
        // magazine again.
        mDeeplinkMagazineExternalId = null;
        if (deeplinkItem != null) {
            // Opened directly, without openMagazine's buy or download check; a page of "7" opens
            // page 7, and a missing or non-numeric page opens page 1.
            openViewer(deeplinkItem, Util.isInteger(mDeeplinkPage) ? Integer.parseInt(mDeeplinkPage) : 1);
        } else {
            Log.w(LOG_TAG, "deep link to a magazine that the cover list does not hold");
        }
    }

    /**
     * Opens the magazine in the viewer at the page; a magazine for sale that is not bought opens as
     * a teaser. The viewer's answer comes to onActivityResult.
     */
    private void openViewer(CoverItem coverItem, int page) {
        final Purchase purchase = getPurchase(coverItem);
        final Intent intent = MagazineViewerAbstract.getMagazineViewerIntent(this);
        // True for a magazine for sale without a registered purchase: one never bought, or one
        // whose stored purchase is not registered.
        intent.putExtra("forSale", coverItem.isForSale() && (purchase == null || !purchase.getRegistered()));
        if (purchase != null) {
            intent.putExtra("purchaseRegistered", purchase.getRegistered());
        }
        intent.putExtra("page", page);
        intent.putExtra("magTitle", coverItem.getTitle());
        intent.putExtra("magId", coverItem.getMagId());
        intent.putExtra("externalMagId", coverItem.getMagazineExternalId());
        intent.putExtra("owner", coverItem.getOwnerId());
        intent.putExtra("hasIndex", coverItem.hasIndex());
        // The viewer's answer comes back to onActivityResult, where it may ask to show products or
        // to restore purchases.
        startActivityForResult(intent, MagazineViewerAbstract.REQUEST_ACTION_ON_CLOSE);
    }

    /**
     * Loads the magazine's content and hands it to the download service.
     */
    private void downloadMagazine(final CoverItem coverItem) {
        new MagazineXmlDownloader(getCacheDir(), this).downloadXml(Util.getMagazineContentXmlUrl(coverItem.getMagId()),
                new BaseDataDownloadListener<MagazineContent>() {
                    @Override
                    public void onDownloadComplete(MagazineContent data, boolean memoryCacheHit) {
                        // Nothing starts while the service is not bound; once a download runs, its
                        // progress comes through updateProgress.
                        if (data != null && mMagazineDownloadService != null) {
                            mMagazineDownloadService.startDownload(coverItem, data);
                        }
                    }

                    @Override
                    public void onDownloadAbort(boolean cancelled, String errorMessage) {
                        if (!cancelled) {
                            Toast.makeText(CoverManagerActionBar.this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Loads the magazine's products and shows them in the prices popup.
     */
    private void showPrices(CoverItem coverItem) {
        final MagazineProductsApiCall productsApiCall = new MagazineProductsApiCall(this, coverItem);
        productsApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsResponse>() {
            @Override
            public void onCallFinished(String url, MagazineProductsResponse response, int statuscode) {
                if (response == null || isFinishing()) {
                    // A missing response, or one arriving while the activity finishes, counts as a
                    // failed call and shows the load error.
                    onCallAborted(url, false, statuscode, null);
                    return;
                }
                // Only one popup at a time: one still showing for another magazine closes first.
                if (mPricesPopupWindow != null && mPricesPopupWindow.isShowing()) {
                    mPricesPopupWindow.dismiss();
                }
                mPricesPopupWindow = new PricesPopupWindow(CoverManagerActionBar.this, response,
                        Dimensions.getPopupWindowWidth(getResources()), ViewGroup.LayoutParams.MATCH_PARENT);
                mPricesPopupWindow.showAtLocation(mGallery, Gravity.RIGHT, 0, 0);
            }

            @Override
            public void onCallAborted(String url, boolean cancelled, int statuscode, String errorMessage) {
                if (!cancelled) {
                    Toast.makeText(CoverManagerActionBar.this, R.string.internet_data_load_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        // Runs on the shared pool, so it does not wait behind other AsyncTasks on the serial
        // executor.
        productsApiCall.executeOnThreadPool();
    }

    private boolean isBackButtonShown() {
        // The first page and the download category have no back button, so positions there match
        // list indexes.
        return mCoverOffset > 0 && !mIsInDownloadCategory;
    }

    /**
     * @return the magazine at the position of the cover flow, null for a back or forward button
     */
    private CoverItem getCoverItemAt(int position) {
        // With a back button, position 1 is the first cover; position 0 and any position past the
        // covers, such as the forward button, give null.
        final int index = isBackButtonShown() ? position - 1 : position;
        return index >= 0 && index < mShownCoverItems.size() ? mShownCoverItems.get(index) : null;
    }

    private boolean isOnDevice(CoverItem coverItem) {
        // True when the active user has a download row for the magazine; another user's downloads
        // do not count.
        return !DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(this)
                .select(DatabaseFacade.getActiveUserID(this), coverItem.getMagId()).isEmpty();
    }

    private Purchase getPurchase(CoverItem coverItem) {
        // The active user's purchase of the magazine; isForSaleAndNotBought treats null as not
        // bought.
        return DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(this)
                .select(DatabaseFacade.getActiveUserID(this), coverItem.getMagId());
    }

    private boolean isForSaleAndNotBought(CoverItem coverItem) {
        // Any stored purchase counts as bought here, registered or not.
        return coverItem.isForSale() && getPurchase(coverItem) == null;
    }
}

/*
 * Startup activity that reads its launch settings from this activity's manifest meta-data,
 * configures app-wide singletons, authenticates, and then hands off to the cover manager activity.
 * When a payment provider is set, it also restores or synchronizes purchases before finishing.
 * onCreate captures deeplink query parameters and starts launch-time tracking, and onStart posts
 * the real setup 100 ms later. The Authentificator callbacks drive the rest: onAuthentified starts
 * the cover manager unless a token warning is pending, and a dismissed warning re-enters
 * onAuthentified. Expiry, and aborts that were not cancelled, show a page or dialog that finishes
 * the activity. mAppID and mAppTokenWarningReceived are the state these callbacks share.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.messaging.MessagingDispatcher;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.LaunchPurchaseSynchronizer;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Date;

/**
 * Implements the Authentificator listener so authentication results arrive as the callbacks below;
 * onStart registers this instance as that listener.
 */
@SuppressLint("NewApi")
public class CoverManagerStartup extends Activity implements Authentificator.AuthentificatorListener
{
    private static final String LOG_TAG = CoverManagerStartup.class.getSimpleName();
    /**
     * Set from authentificate()'s return value in onStart and read by the payment receiver to
     * choose between restoring all purchases (true) and synchronizing current ones (false); it
     * stays false when startup runs offline.
     */
    private boolean mIsFirstLaunch = false;

    /**
     * Keys of this activity's manifest meta-data entries read by getMetaData; startup continues
     * only when the app token and payment provider entries are present, and the OWA tracking entry
     * is optional.
     */
    private static final String APP_TOKEN_META_DATA = "com.zenratra.startup.appToken";
    private static final String PAYMENT_PROVIDER_META_DATA = "com.zenratra.startup.paymentProvider";
    private static final String IS_BRANDED_APP_META_DATA = "com.zenratra.startup.isBrandedApp";
    private static final String CRITTERCISM_APP_ID_META_DATA = "com.zenratra.startup.crittercismAppId";
    private static final String DEVICE_MARKET_TYPE_META_DATA = "com.zenratra.startup.deviceMarketType";
    private static final String IS_IN_KEOSK_META_DATA = "com.zenratra.startup.isInKeosk";
    private static final String USES_OWA_TRACKING_META_DATA = "com.zenratra.startup.usesOWATracking";

    /**
     * Filled by getMetaData and copied into AppConfig in onStart once it succeeds.
     */
    private String mAppToken;
    private Constants.PaymentProvider mPaymentProvider;
    private boolean mIsBrandedApp;
    private String mCrittercismAppId;
    private AppConfig.DeviceMarketType mDeviceMarketType;
    private boolean mIsInKeosk;

    // Application ID; set once the first authentication delivers one
    private String mAppID = null;

    /**
     * Set by onAppTokenWarning; while true, onAuthentified skips messaging registration, the cover
     * manager start and payment handling. The warning's dismiss handlers clear it just before
     * calling onAuthentified again.
     */
    private boolean mAppTokenWarningReceived;

    /**
     * Looked up in onStart; showWebView makes it visible, so the token callbacks that show pages
     * depend on onStart's setup having run first.
     */
    private RelativeLayout mWebViewLayout;

    private WebView mWebView;

    private Button mCloseWebViewButton;

    // use or don't use OWA tracking?
    private boolean mUsesOWATracking = false;

    /** Flags for deeplinking */
    private boolean mIsStartedFromDeeplink = false;
    /**
     * Values of the mag_ext_id and page query parameters of the launching URI, forwarded as extras
     * with the same names to the cover manager.
     */
    private String mDeeplinkMagId;
    private String mDeeplinkPage;

    // for tracking time of launch
    private String mTrackId;


    // **********************
    // * Override functions *
    // **********************
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView; Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startup_screen);

        // Data is null on a plain launcher start; a URI carrying ?mag_ext_id=42&page=3 sets both
        // fields.
        Uri deeplinkDataUri = getIntent().getData();
        if (deeplinkDataUri != null)
        {
            mDeeplinkMagId = deeplinkDataUri.getQueryParameter("mag_ext_id");
            mDeeplinkPage = deeplinkDataUri.getQueryParameter("page");
            // A deeplink only counts when mag_ext_id is non-empty; a page parameter on its own is
            // stored but never forwarded, because forwarding depends on mIsStartedFromDeeplink.
            if ((mDeeplinkMagId != null) && !("".equals(mDeeplinkMagId)))
            {
                mIsStartedFromDeeplink = true;
            }
        }



        // Stored offline tracking is only sent while a connection is available.
        if (Util.checkForInternetConnection())
        {
            Statistics.getInstance().sendOfflineTracking(this);
        }
        // for tracking time of launch
        mTrackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.APP_LAUNCH, null);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The setup runs 100 ms after onStart through a Handler on the main thread rather than
        // inline, and it is posted again on each onStart.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // When the required meta-data is missing or unreadable, the activity finishes
                // without authenticating.
                if (getMetaData())
                {
                    AppConfig.getInstance().setAppToken(mAppToken);
                    AppConfig.getInstance().setPaymentProvider(mPaymentProvider);
                    AppConfig.getInstance().setIsBrandedApp(mIsBrandedApp);
                    AppConfig.getInstance().setDeviceMarketType(mDeviceMarketType);
                    AppConfig.getInstance().setIsInKeosk(mIsInKeosk);
                    if (mUsesOWATracking)
                    {
                        OWATracking.getInstance().setEnabled(true);
                    }
                    Crittercism.init(getApplicationContext(), mCrittercismAppId);

                    // Accept session cookies from the original server
                    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));

                    mWebViewLayout = (RelativeLayout) findViewById(R.id.web_view_layout);
                    mWebView = (WebView) findViewById(R.id.web_view);
                    // URLs containing the Play store details link go to an ACTION_VIEW intent so
                    // another app opens them, and every other URL is loaded in this same WebView.
                    // Both branches return true, telling the WebView not to load the URL itself.
                    mWebView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            boolean stopUrlLoading = false;
                            if (url.contains("http://play.google.com/store/apps/details?id="))
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                stopUrlLoading = true;
                            }
                            else
                            {
                                // loaded here, so the WebView doesn't load it a second time
                                view.loadUrl(url);
                                stopUrlLoading = true;
                            }
                            return stopUrlLoading;
                        }

                    }
                    );

                    // Session information is sent on each setup pass, before authentication and
                    // regardless of connectivity.
                    sendSessionTracking();

                    // The close button's label and touch handler are set later by showWebView for
                    // each page.
                    mCloseWebViewButton = (Button) findViewById(R.id.close_web_view_button);

                    // auth
                    if (Util.checkForInternetConnection())
                    {
                        // The authentication result arrives through the listener callbacks below;
                        // the return value of authentificate only records whether this is a first
                        // launch.
                        Authentificator authentificator = new Authentificator();
                        authentificator.setListener(CoverManagerStartup.this);
                        mIsFirstLaunch = authentificator.authentificate(CoverManagerStartup.this);
                    }
                    else
                    {
                        // When offline, the server is skipped and onAuthentified runs directly
                        // with mAppID, which is null unless an earlier authentication set it. No
                        // user is then initialised, but the cover manager still starts.
                        onAuthentified(mAppID);
                    }
                }
                else
                {
                    finish();
                }
            }
        }, 100); // 100ms
    }

    // *****************
    // * Public Method *
    // *****************
    public static Intent getCoverManagerIntent(Activity activity, boolean addExtras)
    {
        // Copies the launching intent's extras onto the cover manager intent when asked, so extras
        // given to this startup screen reach the cover manager; with addExtras false or no extras,
        // the bare intent is returned.
        Intent coverManagerIntent = getCoverManagerIntent(activity);
        if (coverManagerIntent != null)
        {
            Bundle extras = null;
            // Short-circuiting means the extras are only read when addExtras is true.
            if (addExtras && (extras = activity.getIntent().getExtras()) != null)
            {
                coverManagerIntent.putExtras(extras);
            }
        }
        return coverManagerIntent;
    }
    public static Intent getCoverManagerIntent(Context context)
    {
        Intent coverManagerIntent = null;
        // API 11 (Honeycomb) and above get the action-bar variant, and older devices get the
        // pre-Honeycomb one. Both use SINGLE_TOP, so an instance already on top of the stack
        // receives the intent instead of a new one being created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            coverManagerIntent = new Intent(context, CoverManagerActionBar.class);
            coverManagerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else
        {
            coverManagerIntent = new Intent(context, CoverManagerPreHoneycomb.class);
            coverManagerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return coverManagerIntent;
    }

    // **************************************
    // * Authentificator callback functions *
    // **************************************
    @Override
    public void onAuthentified(String aID)
    {
        // initialise the user on the first authentication that delivers an ID
        if (mAppID == null && aID != null)
        {
            mAppID = aID;

            // initUser reports its outcome through dRes rather than a return value; a failure is
            // only logged and startup goes on.
            DatabaseFacade.DatabaseResponse dRes = new DatabaseFacade.DatabaseResponse();
            DatabaseFacade.initUser(dRes, this, aID);
            if (DatabaseFacade.Status.SUCCESS != dRes.status)
            {
                Log.e(LOG_TAG, dRes.message);
            }
        }

        // When the warning handlers call this method again, mAppID is already set or aID is null,
        // so user initialisation is not repeated and only the hand-off below runs.
        if (!mAppTokenWarningReceived)
        {
            // Register project number to receive messages by google cloud
            ProjectNumberApiCall projectNumberapiCall = new ProjectNumberApiCall(getApplicationContext());
            // Only onCallFinished acts, and only when the project number is non-empty; an aborted
            // or retry callback is ignored, so messaging registration is simply skipped.
            projectNumberapiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberApiCall.ProjectNumberResponse>()
            {
                @Override
                public void onCallAborted(String url, boolean cancelled, int statuscode, String errorMessage)
                {
                }

                @Override
                public void onCallFinished(String url, ProjectNumberApiCall.ProjectNumberResponse response, int statuscode)
                {
                    if ((response != null) && (response.getProjectNumber() != null) && !(response.getProjectNumber().equals("")))
                    {
                        Log.d(LOG_TAG, "projectNumberapiCall = " +  response.getProjectNumber() + " ; status code = " + statuscode);
                        MessagingDispatcher.startRegisterToCloudMessaging(getApplicationContext(), response.getProjectNumber());
                    }
                }

                @Override
                public void onCallNeedsToBeSentAgain(String url)
                {
                }
            });
            // The call runs in the background, so starting the cover manager below does not wait
            // for it.
            projectNumberapiCall.executeOnThreadPool();

            // start CoverManager
            Intent coverManagerIntent = getCoverManagerIntent(this, true);

            if (coverManagerIntent != null)
            {
                // for tracking time of launch
                TrackingManager.getInstance().stopTimeTrakingEvent(mTrackId, false);

                // The flag is cleared so any later pass through this method starts the cover
                // manager without the deeplink extras.
                if (mIsStartedFromDeeplink)
                {
                	mIsStartedFromDeeplink = false;
                	coverManagerIntent.putExtra("mag_ext_id", mDeeplinkMagId);
                	coverManagerIntent.putExtra("page", mDeeplinkPage);
                }
                startActivity(coverManagerIntent);
            }

            // Without a payment provider the activity finishes right away; otherwise finishing
            // waits for the payment user ID result delivered to the receiver.
            if (PaymentDispatcher.hasPaymentProvider())
            {
                // The receiver is registered before the lookup is started below, and it
                // unregisters itself in both outcomes, so it lives for this one lookup only.
                PaymentDispatcher.registerBroadcastReceiver(this, new PaymentBroadcastReceiver()
                {
                    @Override
                    protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage)
                    {
                        // Purchases are still restored or synchronized even when the user ID
                        // lookup fails.
                        PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);

                        // Restore Google In-App purchases or synchronize Samsung Iap
                        switch (AppConfig.getInstance().getPaymentProvider())
                        {
                            case SAMSUNG:
                                LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
                                break;
                            case GOOGLE:
                                // Check if first app installation
                                if (mIsFirstLaunch)
                                {
                                    // First app installation:
                                    // restore all purchases
                                    PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                                }
                                else
                                {
                                    // The app is already installed:
                                    // synchronize the current purchases
                                    LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
                                }
                                break;
                            // Any other provider does nothing here, but the activity still
                            // finishes.
                            default:;
                        }
                        finish();
                    }

                    // On success the provider is not checked: the first-launch flag alone chooses
                    // between restore and synchronize.
                    @Override
                    protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID)
                    {
                        // Check if first app installation
                        if (mIsFirstLaunch)
                        {
                            // First app installation:
                            // restore all purchases
                            PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                        }
                        else
                        {
                            // The app is already installed:
                            // synchronize the current purchases
                            LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
                        }

                        PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);
                        finish();
                    }
                });
                PaymentDispatcher.getPaymentSystemUserID(this);
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * A cancelled authentication shows nothing and leaves the activity open. Any other abort shows
     * the message plus a close-app note, and both the button and cancelling the dialog finish the
     * activity.
     */
    @Override
    public void onAborted(boolean cancelled, String message)
    {
        if (!cancelled)
        {
            createAndShowAlertDialog(getString(R.string.error),
                    message + "\n\n" + getString(R.string.close_app),
                    getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            finish();
                        }
                    });
        }
    }

    /**
     * A non-empty page URL is shown in the embedded web view with an exit button that finishes on
     * release; otherwise the message is shown in a dialog whose button or cancel finishes the
     * activity.
     */
    @Override
    public void onAppTokenExpired(Date date, String htmlPageUrl, String message)
    {
        if ((htmlPageUrl != null) && !("".equals(htmlPageUrl)))
        {
            // show danger-webview
            showWebView(fixURL(htmlPageUrl),
                    getString(R.string.exit),
                    new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View view, MotionEvent event)
                            {
                                // Acting only on ACTION_UP runs the handler once per tap rather
                                // than on both press and release; returning true consumes each
                                // touch event.
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    finish();
                                }
                                return true;
                            }
                        });
        }
        else
        {
            // show dialog
            createAndShowAlertDialog(getString(R.string.warning),
                                     message,
                                     getString(R.string.exit),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             finish();
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             finish();
                                         }
                                     });
        }
    }

    /**
     * Unlike expiry, the warning can be dismissed. The web view button, the dialog button and
     * cancelling all clear the flag and call onAuthentified(mAppID) to resume the normal startup.
     */
    @Override
    public void onAppTokenWarning(Date date, String htmlPageUrl, String message)
    {
        // Set first, so that an onAuthentified call arriving while the warning is shown skips the
        // hand-off.
        mAppTokenWarningReceived = true;
        if ((htmlPageUrl != null) && !("".equals(htmlPageUrl)))
        {
            // show warning-webview
            showWebView(fixURL(htmlPageUrl),
                        getString(R.string.close),
                        new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View view, MotionEvent event)
                            {
                                // The release of the touch resumes startup; the web view layout
                                // itself is left visible.
                                if (event.getAction() == MotionEvent.ACTION_UP)
                                {
                                    mAppTokenWarningReceived = false;
                                    onAuthentified(mAppID);
                                }
                                return true;
                            }
                        });
        }
        else
        {
            // show warning-dialog
            createAndShowAlertDialog(getString(R.string.warning),
                                     message,
                                     getString(R.string.close),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             mAppTokenWarningReceived = false;
                                             onAuthentified(mAppID);
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             mAppTokenWarningReceived = false;
                                             onAuthentified(mAppID);
                                         }
                                     });
        }
    }

    // ******************
    // * Private Method *
    // ******************
    private void createAndShowAlertDialog(String title, String message, String positiveButton,
            DialogInterface.OnClickListener onButtonClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setIcon(R.drawable.ic_launcher);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton(positiveButton, onButtonClickListener);
        adb.setOnCancelListener(onCancelListener);
        // Showing is skipped once the activity is finishing, since a dialog cannot be attached to
        // a window that is going away.
        if (!isFinishing())
        {
            adb.show();
        }
    }

    private void showWebView(String url, String closeButtonTitle, View.OnTouchListener onWebViewCloseButtonTouchListener)
    {
        // Relies on onStart having looked up these views. Because fixURL leaves an http-prefixed
        // URL unchanged, applying it again here to a caller's already fixed URL gives the same
        // result.
        mWebViewLayout.setVisibility(View.VISIBLE);
        mWebView.loadUrl(fixURL(url));
        mCloseWebViewButton.setText(closeButtonTitle);
        mCloseWebViewButton.setOnTouchListener(onWebViewCloseButtonTouchListener);
    }

    private String fixURL(String url)
    {
        return !url.startsWith("http") ? "http://" + url : url;
    }

    private void sendSessionTracking()
    {
        // Sends seven information events, each with the value 0L, describing the current device
        // and session.
        String orientation;
        if (Util.deviceIsInPortrait(this))
        {
            orientation = "portrait";
        }
        else
        {
            orientation = "landscape";
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        String country = getResources().getConfiguration().locale.getCountry();
        // The country is a region code such as "US", while the language is a display name such as
        // "English" in the default locale.
        String language = getResources().getConfiguration().locale.getDisplayLanguage();

        // Stays null if the package lookup fails and is then tracked as null.
        String appVersion = null;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_ORIENTATION, orientation, 0L);
        // Resolution is sent height first: a portrait screen 800 wide and 1280 high gives
        // "1280x800".
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_RESOLUTION, height + "x" + width, 0L);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_COUNTRY, country, 0L);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_LANGUAGE, language, 0L);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_PLATFORM, "Android : " + Build.VERSION.RELEASE, 0L);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_DEVICE_NAME, Build.MODEL, 0L);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_APP_VERSION, appVersion, 0L);
    }

    /**
     * Returns true only when the token and payment provider entries exist. The provider and market
     * type strings must match enum constant names exactly, because valueOf is case-sensitive.
     */
    private boolean getMetaData()
    {
        boolean success = false;
        try
        {
            // Reads the meta-data declared on this activity's manifest entry, not the
            // application's.
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            // an activity without meta-data has no bundle: read as an empty one
            Bundle metaData = ai.metaData != null ? ai.metaData : new Bundle();
            Object appTokenObject = metaData.get(APP_TOKEN_META_DATA);
            Object paymentProviderObject = metaData.get(PAYMENT_PROVIDER_META_DATA);
            Object isBrandedAppObject = metaData.get(IS_BRANDED_APP_META_DATA);
            Object crittercismAppIdObject = metaData.get(CRITTERCISM_APP_ID_META_DATA);
            Object deviceMarketTypeObject = metaData.get(DEVICE_MARKET_TYPE_META_DATA);
            Object isInKeoskObject = metaData.get(IS_IN_KEOSK_META_DATA);
            Object usesOWATrackingObject = metaData.get(USES_OWA_TRACKING_META_DATA);

            if ((appTokenObject != null) && (paymentProviderObject != null))
            {
                mAppToken = (String) appTokenObject;
                mPaymentProvider = Constants.PaymentProvider.valueOf((String) paymentProviderObject);
                mIsBrandedApp = (Boolean) isBrandedAppObject;
                mCrittercismAppId = (String) crittercismAppIdObject;
                mDeviceMarketType = AppConfig.DeviceMarketType.valueOf((String) deviceMarketTypeObject);
                mIsInKeosk = (Boolean) isInKeoskObject;

                // OWA tracking is the one flag read only when present; without the entry it stays
                // false.
                if (usesOWATrackingObject != null)
                {
                    mUsesOWATracking = (Boolean) usesOWATrackingObject;
                }

                success = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A lookup failure leaves success false, so onStart finishes the activity.
            e.printStackTrace();
        }

        return success;
    }
}

/*
 * Builds the request URLs for the content server and collects small device and UI helpers:
 * connectivity checks, screen measurements, unit conversions and a shared loading dialog. Most URL
 * parts and the key and database name come from the native getPinkElephant method when the class
 * is initialised, so the native library must load before any of those fields are set. Every URL
 * getter prefixes getServerUrlBase(), which reads the shared sSelectedServer at call time, so
 * selectServer() changes all URLs built after it. The loading helpers share one static dialog, so
 * startLoadingAnimation and stopLoadingAnimation act as a pair.
 */
package com.zenratra.keosklib.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class containing various utilities methods
 *
 */
public final class Util {
    static {
        // Static initialisers run in textual order, so this block comes before the field
        // initialisers below that call the native getPinkElephant; without the library those calls
        // would fail while the class is being initialised.
        System.loadLibrary("zoo");
    }

    /**
     * Private so the class is used only through its static members.
     */
    private Util() {
    }

    public static final int BYTES_IN_MEGABYTE = 1024 * 1024;
    /**
     * 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int.
     */
    public static final int BYTES_IN_GIGABYTE = 1024 * 1024 * 1024;
    /**
     * Volatile so a server chosen through selectServer on one thread is seen by URL builders on
     * other threads; it defaults to LIVE.
     */
    public static volatile ServerNames sSelectedServer = ServerNames.LIVE;
    /**
     * One dialog for the whole process; starting a new animation replaces whatever is held here.
     */
    private static Dialog sLoadingDialog;
    private static ImageView sLoadingDialogImageView;

    /**
     * Chooses between the two group ids appended by getCoverXmlUrl.
     */
    private static final int LIVE_TEST_GROUP_ID = 42;
    private static final int INTEG_TEST_GROUP_ID = 610;

    /**
     * Each value from getPinkElephant is turned into a String once, at class initialisation, using
     * the platform default charset.
     */
    private static final String LIVE_URL_BASE = new String(Util.getPinkElephant(9));
    private static final String INTEG_URL_BASE = new String(Util.getPinkElephant(8));

    private static final String COVER_XML_URL = new String(Util.getPinkElephant(4));
    private static final String COVER_IMAGE_URL_TEMPLATE = new String(Util.getPinkElephant(3));
    private static final String MAGAZINE_CONTENT_XML_URL = new String(Util.getPinkElephant(10));
    private static final String INDEX_ZIP_FILE_URL_TEMPLATE = new String(Util.getPinkElephant(7));
    private static final String INDEX_IMAGE_URL_TEMPLATE = new String(Util.getPinkElephant(6));
    private static final String CONTENT_FILE_PATH_URL_TEMPLATE = new String(Util.getPinkElephant(2));
    private static final String MAGAZINE_SEARCH_PATH = new String(Util.getPinkElephant(11));
    /**
     * Unlike most paths here, this one and PREVIOUS_ISSUES_URL are plain literals rather than
     * native values.
     */
    private static final String CATEGORY_XML_URL = "/clientapi/v1/categories/tree";
    private static final String THUMBS_ZIP_FILE_URL_TEMPLATE = new String(Util.getPinkElephant(14));
    private static final String DATABASE_NAME = new String(Util.getPinkElephant(5));

    private static final String SECOND_PART_FOR_CATEGORY_XML = new String(Util.getPinkElephant(12));

    /**
     * Filled with a String by getPreviousIssuesUrl, so the group id is inserted as given, with no
     * integer check.
     */
    private static final String PREVIOUS_ISSUES_URL = "/clientapi/v1/groups/%s/keosk_magazines";

    private static final String LOCAL_MAGAZINE_XML_NAME = "content.xml";
    private static final String THE_KEY = new String(Util.getPinkElephant(15));
    private static final String LOG_TAG = Util.class.getSimpleName();
    
    public static final String MY_PRIVATE_DOCUMENT = "MyDataDocument";
    public static final String KEY_SESSION_CURRENT_USER = "CurrentUserSessionId";
    public static final String TOTAL_SPACE_LIMIT = "TotalSpaceLimit";


    public static String getCoverXmlUrl() {
        // the live server's group on LIVE, the integration group on the other servers
        return getServerUrlBase() + COVER_XML_URL
                + (sSelectedServer == ServerNames.LIVE ? LIVE_TEST_GROUP_ID : INTEG_TEST_GROUP_ID);
    }

    /**
     * Omits the paging parameters only when both values are zero; for example (5, 0, 20) still
     * sends page_start=0&page_length=20 with category_id=5.
     */
    public static String getCoverJSONUrl(int categorie, int page_start, int page_length) {
        if (page_start == 0 && page_length == 0) {
            return String.format(Locale.US,
                            getServerUrlBase() + "/clientapi/v1/magazines/keosk_app?category_id=%d",
                            categorie);
        } else {
            return String.format(Locale.US,
                    getServerUrlBase()
                            + "/clientapi/v1/magazines/keosk_app?category_id=%d&page_start=%d&page_length=%d",
                    categorie, page_start, page_length);
        }
    }

    public static String getCoverJSONUrlBrandedApp(int page_start, int page_length) {
        if (page_start == 0 && page_length == 0) {
            // The format string has no placeholders here, so String.format returns the base plus
            // path unchanged.
            return String.format(Locale.US,
                            getServerUrlBase() + "/clientapi/v1/magazines/branded_app");
        } else {
            return String.format(Locale.US,
                            getServerUrlBase()
                                    + "/clientapi/v1/magazines/branded_app?page_start=%d&page_length=%d",
                            page_start, page_length);
        }
    }

    public static String getCoverXmlUrlRoot() {
        return getServerUrlBase() + COVER_XML_URL;
    }
    
    public static String getCategoryXmlUrl() {
        return getServerUrlBase() + CATEGORY_XML_URL;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric group id, so callers must
     * pass digits such as "42".
     */
    public static String getMagazineSearchPath(String aGroupId) {
        return String.format(Locale.US, getServerUrlBase() + MAGAZINE_SEARCH_PATH,
                Integer.parseInt(aGroupId));
    }
    
    public static String getMagazineTextViewPath(String aGroupId) {
    	// Same URL as getMagazineSearchPath with "&l" appended, which assumes the template already
    	// holds a query string.
    	return String.format(Locale.US, getServerUrlBase() + MAGAZINE_SEARCH_PATH,
                Integer.parseInt(aGroupId)) + "&l";
    }

    /**
     * The template is filled with three integers in the order category id, page number and page
     * length.
     */
    public static String getSelectedCategoryXmlUrl(int aCategoryId, int aPageNo, int aPageLength) {
        return String.format(Locale.US,
				getServerUrlBase() + SECOND_PART_FOR_CATEGORY_XML, aCategoryId, aPageNo, aPageLength);
    }
    
    public static String getLocalMagazineXmlName() {
        return LOCAL_MAGAZINE_XML_NAME;
    }

    /**
     * The group id and parsed magazine id fill the template in that order; a non-numeric magazine
     * id throws NumberFormatException.
     */
    public static String getCoverImageUrl(int groupId, String aMagazineId) {
        return String.format(Locale.US, getServerUrlBase() + COVER_IMAGE_URL_TEMPLATE, groupId,
                Integer.parseInt(aMagazineId));
    }

    public static String getMagazineContentXmlUrl(String aMagazineId) {
        return String.format(Locale.US, getServerUrlBase() + MAGAZINE_CONTENT_XML_URL,
                Integer.parseInt(aMagazineId));
    }

    /**
     * The image name is inserted as given, with no encoding.
     */
    public static String getIndexImageUrl(int groupId, String aMagazineId, String aImagename) {
        return String.format(Locale.US, getServerUrlBase() + INDEX_IMAGE_URL_TEMPLATE, groupId,
                Integer.parseInt(aMagazineId), aImagename);
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    public static String getIndexZipFileUrl(int groupId, String aMagazineId, String aIndexName) {
        return String.format(Locale.US, getServerUrlBase() + INDEX_ZIP_FILE_URL_TEMPLATE, groupId,
                Integer.parseInt(aMagazineId), aIndexName);
    }

    public static String getContentFilePathUrl(int groupId, String aMagazineId) {
        return String.format(Locale.US, getServerUrlBase() + CONTENT_FILE_PATH_URL_TEMPLATE,
                groupId, Integer.parseInt(aMagazineId));
    }

    public static String getThumbnailsZipFileUrl(int groupId, String aMagazineId) {
        return String.format(Locale.US, getServerUrlBase() + THUMBS_ZIP_FILE_URL_TEMPLATE, groupId,
                Integer.parseInt(aMagazineId));
    }

    public static String getTheKey() {
        return THE_KEY;
    }

    public static String getPreviousIssuesUrl(String groupId) {
        return String.format(Locale.US, getServerUrlBase() + PREVIOUS_ISSUES_URL, groupId);
    }
        
    /**
     * Affects only URLs built after this call; strings already returned keep the old server.
     */
    public static void selectServer(final ServerNames name) {
        sSelectedServer = name;
    }

    private final static native byte[] getPinkElephant(int num);

    /**
     * Display the "waiting" stuff
     *
     * @param context activity context
     */
    public static void startLoadingAnimation(final Context context) {
        // Any earlier dialog is cancelled and dropped first, because only one reference is kept
        // and it would otherwise be lost while still showing.
        if (sLoadingDialog != null) {
            if (sLoadingDialog.isShowing()) {
                try { // maybe closed
                    sLoadingDialog.cancel();
                } catch (Exception e) {
                }
            }
            sLoadingDialog = null;
        }

        // With a null context the old dialog is cleared and nothing new is shown.
        if (context != null) {
            sLoadingDialog =
                    new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            sLoadingDialog.setContentView(R.layout.custom_loading_dialog_anim);

            sLoadingDialogImageView =
                    (ImageView) sLoadingDialog.findViewById(R.id.custom_loading_dialog);

            final AnimationDrawable loadingAnim =
                    (AnimationDrawable) sLoadingDialogImageView.getBackground();
            // The context is cast to Activity, so any other Context type throws
            // ClassCastException; showing a dialog for a finishing activity would throw
            // BadTokenException.
            if (!((Activity) context).isFinishing()) { // avoid WindowManager$BadTokenException
                sLoadingDialog.show();

                // Posting to the image view runs the animation start after the shown dialog has
                // attached and laid out the view, where it can take effect.
                sLoadingDialogImageView.post(new Runnable() {

                    @Override
                    public void run() {
                        loadingAnim.start();
                    }
                });
            }
        }
    }

    /**
     * Stop showing the waiting stuff
     */
    public static void stopLoadingAnimation() {
        // Does nothing unless startLoadingAnimation has created a dialog; calling it twice is
        // harmless.
        if (sLoadingDialogImageView != null && sLoadingDialog != null) {
            sLoadingDialogImageView.setVisibility(View.GONE);
            final AnimationDrawable loadingAnim =
                    (AnimationDrawable) sLoadingDialogImageView.getBackground();
            loadingAnim.stop();
            try {
                if (sLoadingDialog.isShowing()) {
                    sLoadingDialog.dismiss();
                    // The reference is cleared only when the dialog was showing; otherwise it
                    // stays until the next startLoadingAnimation replaces it.
                    sLoadingDialog = null;
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

        }
    }
    
    /**
     * Returns the "error" string from a JSON body, or null when the text is not a JSON object or
     * has no "error" key, because getString throws JSONException for a missing key.
     */
    public static String parseErrorJson(String jsonString) {
    	String errorResult = null;
    	JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonString);
			errorResult = jsonObj.getString("error");
		} catch (JSONException e) {
			// Nothing to do here!
		}
    	
    	return errorResult;
    	
    }
    
    /**
     * Packs a page and an in-page position into one int: page 3, item 7 gives 307. Keys stay
     * distinct only while indexInPage is 0 to 99, since (1, 105) and (2, 5) both give 205.
     */
    public static int buildCacheIndex(int pageIdx, int indexInPage) {
    	return pageIdx * 100 + indexInPage;
    }

    /**
     * Reports true if any Wi-Fi or mobile network is connected; other network types are ignored.
     * This checks local link state only, not whether a server can be reached.
     */
    public static boolean isInternetConnectionAvailable(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Decode the url in UTF-8
     *
     * @param aUtf8Str
     * @return the decoded string, or the input if decoding is not supported
     */
    public static String urlDecodeStr(final String aUtf8Str) {
        try {
            return URLDecoder.decode(aUtf8Str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return aUtf8Str;
    }

    /**
     * Gets the size of the device status bar.
     *
     * @param context the activity.
     * @return max Y-axis coordinate of the Status bar.
     */
    public static int getStatusBarHeight(final Context context) {
        // The visible display frame's top edge is the status bar height.
        final Rect rectgle = new Rect();
        final Window window = ((Activity) context).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        final int statusBarHeight = rectgle.top;
        final int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        final int titleBarHeight = contentViewTop - statusBarHeight;
        // The sum equals the content view's top, so the result covers the status bar plus any
        // title bar above the content.
        return titleBarHeight + statusBarHeight;
    }

    /**
     * Gets the height of a Android device display.
     * <p/>
     * Note: returns 0 if the context is null
     *
     * @param context the activity.
     * @param visibleFrameHeight set to true, if you need the height of the visible display frame
     * @return height of the Android device.
     */
    public static int getScreenHeight(final Context context, boolean visibleFrameHeight) {
        int height = 0;

        if (context != null) {
            // The visible frame leaves out system bars, so it is usually smaller than the full
            // display height from DisplayMetrics.
            if (visibleFrameHeight) {
                Window window = ((Activity) context).getWindow();
                Rect rect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                height = rect.bottom - rect.top;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                manager.getDefaultDisplay().getMetrics(metrics);
                height = metrics.heightPixels;
            }
        }
        return height;
    }

    /**
     * Gets the width of a Android device display.
     * <p/>
     * Note: returns 0 if the context is null
     *
     * @param context the activity.
     * @return width of the Android device.
     */
    public static int getScreenWidth(final Context context) {
    	int width = 0;
    	if (context != null) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		manager.getDefaultDisplay().getMetrics(metrics);
    		width = metrics.widthPixels;
    	}
    	return width;
    }

    /**
     * A square screen or a null context (both sizes 0) returns false.
     */
    public static boolean deviceIsInPortrait(final Context context) {
        int width = Util.getScreenWidth(context);
        int height = Util.getScreenHeight(context, false);
        if (width < height) return true;
        else return false;
    }

    /**
     * Gets width of a popup depended on the screen resolution
     *
     * @param context the activity.
     * @return The width of the popup
     */
    public static int getPopupWidth(final Context context) {
        // With an integer width of 1080: padding 135, half 540, result 405, about three eighths of
        // the screen width.
        final int padding = getScreenWidth(context) / 8;
        return getScreenWidth(context) / 2 - padding;
    }

    public static String getServerUrlBase() {
        // DEV and any unlisted value share the integration base from the native table; INTEG uses
        // a literal host instead.
        switch (sSelectedServer) {
            case LIVE:
                return LIVE_URL_BASE;
            case INTEG:
                return "https://integ.server.example";
            default:
            case DEV:
                return INTEG_URL_BASE;
        }
    }

    /**
     * Returns the statistic server URL
     *
     * @return URL
     */
    public static String getStatisticsServerUrlBase() {
        switch (sSelectedServer) {
            case LIVE:
                return "https://stats.server.example";
            case INTEG:
                return "http://integ.stats.server.example";
            default:
            case DEV:
                return "http://integ.stats.server.example";
        }
    }

    /**
     * @return maximum storage space for images, index and zip files
     */
    public static long getTotalSpaceLimit(final Activity activity) {
        // The limit is read from the private preferences file MY_PRIVATE_DOCUMENT; when nothing is
        // stored it defaults to 500 * 1,048,576 = 524,288,000 bytes.
        final SharedPreferences spMyDoc =
        		activity.getSharedPreferences(MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE);
        long totalSpaceLimitInBytes;
        try {
            totalSpaceLimitInBytes =
                    spMyDoc.getLong(TOTAL_SPACE_LIMIT, 500 * BYTES_IN_MEGABYTE);
        } catch (ClassCastException e1) {
            SharedPreferences.Editor edit = spMyDoc.edit();
            totalSpaceLimitInBytes =
                    spMyDoc.getInt(TOTAL_SPACE_LIMIT, 500 * BYTES_IN_MEGABYTE);
            edit.putLong(TOTAL_SPACE_LIMIT, totalSpaceLimitInBytes);
            edit.commit();
        }
        return totalSpaceLimitInBytes;
    }

    /**
     * Reads all bytes of the given stream
     *
     * @throws java.io.IOException
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the
        // byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Calls checkForInternetConnection() and use a listener to call the display-functions.
     *
     * @param listener
     */
    public static void checkForInternetConnection(CheckForInternetConnection.InternetConnectionListener listener) {
        CheckForInternetConnection checkForInternetConnection = new CheckForInternetConnection();
        checkForInternetConnection.setListener(listener);
        checkForInternetConnection.executeOnThreadPool();
    }

    /**
     * Returns if the device has a internet connection
     *
     * @return true, if there is a internet connection otherwise false
     */
    public static boolean checkForInternetConnection() {
        boolean hasInternetConnection = false;
        CheckForInternetConnection checkForInternetConnection = new CheckForInternetConnection();
        try {
            // get() blocks the calling thread until the pool task finishes.
            hasInternetConnection = checkForInternetConnection.executeOnThreadPool().get(); // get callback
        } catch (InterruptedException e) {
            // On interruption or a failed task the method logs a warning and returns false.
            Log.w(LOG_TAG, e.getMessage());
        } catch (ExecutionException e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return hasInternetConnection;

    }

    /**
     * Returns if a String is a Integer value.
     *
     * @param str the String to proof.
     * @return wether the value is a  Integer value.
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            // Characters below '0' or above '9' (the neighbours '/' and ':') reject the string.
            if (c <= '/' || c >= ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the Valueg of DP to Pixels
     *
     * @param context
     * @param dp      the value of dp
     * @return the value of px
     */
    public static int convertDpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 1.5 gives 15.5, which
        // becomes 15.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Converts the Value of SP to Pixels
     *
     * @param context
     * @param sp      the value of SP
     * @return the value of px
     */
    public static int convertSpToPx(Context context, int sp) {
        // Uses scaledDensity, which includes the user's font scale, so the same sp value can give
        // different pixels on one device.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * Returns the diagonal size of a device
     *
     * @return the diagonal size (in inches)
     */
    public static int getDeviceDiagonalSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int widthPixel = metrics.widthPixels;
        int heightPixel = metrics.heightPixels;
        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        // Pixels divided by dots per inch give inches: 1080 px at 480 dpi is 2.25 inches.
        float widthInch = widthPixel / widthDpi;
        float heightInch = heightPixel / heightDpi;
        // With 2.25 by 4 inches the diagonal is sqrt(5.0625 + 16), about 4.59, which rounds to 5.
        double diagonalInches = Math.sqrt((widthInch * widthInch) + (heightInch * heightInch));
        
        // Check if device is not really 6,6/7/8/10 inch
        if (diagonalInches >= 6D && diagonalInches <= 8D) {
        	return 7;
        } else if (diagonalInches > 8D && diagonalInches <= 10D) {
        	return 10;
        } else {
        	return (int) Math.round(diagonalInches);
        }
    }
    
    /**
     * Helper function for calculating dp to pixels.
     *
     * @param dp value.
     * @return value in pixels.
     */
    public static int dpToPx(int dp) {
        // Uses system resources, so no context is needed; the cast truncates, so 3 dp at density
        // 1.5 gives 4, not 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Helper function for calculating pixel value to dp.
     *
     * @param px value.
     * @return value in dp
     */
    public static int pxToDp(int px) {
        // Truncates as well: 5 px at density 2 gives 2 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * Selects which base URLs getServerUrlBase and getStatisticsServerUrlBase return.
     */
    public enum ServerNames {
        LIVE,
        INTEG,
        DEV
    }
}

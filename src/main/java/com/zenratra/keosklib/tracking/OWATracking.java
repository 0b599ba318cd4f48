package com.zenratra.keosklib.tracking;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.misc.Util;

import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class which holds and handles the OEWA tracking.
 * Use the public enumeration of this class to configure an appropriate tracking event.
 * The magazine title must be provided in order to assign each event to a specific magazine.
 */
public final class OWATracking {

  private static final boolean DEBUG = false;
  private boolean mEnabled = false;
  /**
   * Created on the first getInstance() call. The constructor is private, so this is the only
   * instance.
   */
  private static OWATracking sInstance = null;
  /**
   * Built on the first enabled trackEvent call and reused after that, so the site name picked from
   * the device size stays fixed for the process.
   */
  private SpringMobileOEWA mOWATracker = null;

  /**
   * Different OEWA site names for app adaption for phone and tablet.
   */
  private enum OWASiteName {
    PHONE("a1-medp"),
    TABLET("a2-medp");

    private String mSiteName;

    OWASiteName(final String siteName) {
      mSiteName = siteName;
    }

    public String getSiteName() {
      return mSiteName;
    }
  }

  public enum OWATrackingEvent {
    MAGAZINE_OPENED("RedCont/Gesundheit/Medizin/", "magazine_opened"),
    MAGAZINE_DOWNLOADED("RedCont/Gesundheit/Medizin/epstart/", "magazine_downloaded");

    private String mEventValue;
    private String mEventKey;

    private OWATrackingEvent(String eventValue, String eventKey) {
      this.mEventValue = eventValue;
      this.mEventKey = eventKey;
    }

    public String getEventValue() {
      return mEventValue;
    }

    public String getEventKey() {
      return mEventKey;
    }
  }

  private OWATracking() {
  }

  /**
   * @return the singelton instance of OWATracking
   */
  public static OWATracking getInstance() {
    if (sInstance == null) {
      sInstance = new OWATracking();
    }

    return sInstance;
  }

  /**
   * Enables/disables the OWA tracking.
   * @param enabled if true tracking is enabled, if false tracking is disabled
   */
  public void setEnabled(final boolean enabled) {
    this.mEnabled = enabled;
  }

  /**
   * Tracks the given event for the given magazine if tracking is enabled.
   * @param trackingEvent the event to track
   * @param magazineTitle the title of the magazine the event belongs to
   * @param context the context used to set up the tracker
   */
  public void trackEvent(final OWATrackingEvent trackingEvent,
                         final String magazineTitle,
                         final Context context) {
    // While tracking is disabled, nothing is sent and the tracker is not even created.
    if (mEnabled) {
      if (mOWATracker == null) {
        setupTracker(context);
      }
      final String encodedMagazineTitle = createEncodedMagazineTitle(magazineTitle);
      String ependValue = "";
      final HashMap<String, Object> params = new HashMap<String, Object>();
      if (trackingEvent == OWATrackingEvent.MAGAZINE_DOWNLOADED) {
        ependValue = "/epend";
      }
      // Each commit carries two entries: the event key mapped to the encoded title, and "cp" with
      // the event path plus the title. "/epend" is added only for downloads, e.g. a download of
      // "My_Mag" sends cp = "RedCont/Gesundheit/Medizin/epstart/My_Mag/epend".
      params.put(trackingEvent.getEventKey(), encodedMagazineTitle);
      params.put("cp", (trackingEvent.getEventValue() + encodedMagazineTitle + ependValue));
      // The commit runs on the thread pool, so the tracker's commit stays off the calling thread.
      new CommitTask(mOWATracker).executeOnThreadPool(params);
    }
  }

  /**
   * Encodes the magazine title in order to meet the OEWA requirements.
   * @param rawMagazineTitle the title to encode
   * @return the encoded title
   */
  private String createEncodedMagazineTitle(final String rawMagazineTitle) {
    // Each element that equals an entry of specialCharacters is replaced by the replacements
    // entry at the same index, so both lists must keep the same length and order.
    final String[] magazineTitleElements = rawMagazineTitle.split("");
    final List<String> specialCharacters = new ArrayList<String>(Arrays.asList(new String[]{"\u00e4", "\u00c4",
            "\u00e9", "\u00f6", "\u00d6", "\u00fc", "\u00dc", "\u00df", " "}));
    final List<String> replacements = new ArrayList<String>(Arrays.asList(new String[]{
            "ae", "Ae", "e", "oe", "Oe", "ue", "Ue", "ss", "_"
    }));

    for (int i = 0; i < magazineTitleElements.length; i++) {
      if (specialCharacters.contains(magazineTitleElements[i])) {
        magazineTitleElements[i] = replacements.get(specialCharacters.indexOf(magazineTitleElements[i]));
      }
    }
    // Arrays.toString joins the elements as "[M, y, _, M, a, g]". This filter then drops brackets,
    // commas, spaces and anything outside letters, digits, '_', '-' and '*', which turns "My Mag"
    // into "My_Mag".
    final Pattern specialValuesFilter = Pattern.compile("[^a-zA-Z0-9_\\-*]");
    final Matcher specialValuesMatcher = specialValuesFilter.matcher(Arrays.toString(magazineTitleElements));

    return specialValuesMatcher.replaceAll("");
  }

  /**
   * Constructs the OEWA tracking object.
   * @param context the context used for the device size and the app name
   */
  private void setupTracker(final Context context) {
    // A diagonal below 7.0, as returned by Util.getDeviceDiagonalSize, reports under the phone
    // site name; anything else uses the tablet one.
    final boolean isPhone = Util.getDeviceDiagonalSize(context) < 7.0;
    String owaSiteName = (isPhone) ? OWASiteName.PHONE.getSiteName() : OWASiteName.TABLET.getSiteName();
    mOWATracker = new SpringMobileOEWA(owaSiteName, context.getString(R.string.app_name), context);
    mOWATracker.setDebug(DEBUG);
  }

  /**
   * Override of AsyncTaskThreadPool to run the commit in a thread.
   */
  private class CommitTask extends AsyncTaskThreadPool<HashMap<String, Object>, Void, Void> {
    private final SpringMobileOEWA mTracker;

    public CommitTask(SpringMobileOEWA oewaTracker) {
      this.mTracker = oewaTracker;
    }

    protected Void doInBackground(HashMap<String, Object>... params) {
      if (mTracker != null) {
        // Only the first map passed to executeOnThreadPool is committed.
        mTracker.commit(params[0]);
      }
      return null;
    }
  }

}

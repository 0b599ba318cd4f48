/*
 * Checks TrackingManager's timings and events, and OWATracking's reports, by reading what they log
 * under their tags through Robolectric's ShadowLog. setUp clears the opt-out and the log, so each
 * test sees only its own messages. Timings are measured against Robolectric's system clock, which
 * the test advances by hand, so the interval expected in the log is exact.
 */
package com.zenratra.keosklib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared by every test. An opt-out set in one test would carry over, which is why
     * setUp resets it.
     */
    private final TrackingManager mTracking = TrackingManager.getInstance();

    @Before
    public void setUp() {
        AppConfig.getInstance(mContext).setGoogleAnalyticsOptOut(false);
        ShadowLog.clear();
    }

    @Test
    public void aTimingSendsTheTimeSinceItsStartOnceAndAFailedOneNothing() {
        // Each start returns its own key. Two timings started in the same instant still get
        // different keys.
        String page = mTracking.startTimeTrackingEvent(TrackingEventResponseTime.PAGE, "7");
        String search = mTracking.startTimeTrackingEvent(TrackingEventResponseTime.BUTTON_SEARCH_TEXT, null);
        assertNotEquals(page, search);
        // Advances the clock by exactly 1500 ms, the interval the logged timing must show.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));

        // Stopping the same key twice logs one timing, because the first stop consumes it. A stop
        // with the failure flag set logs nothing, and a null key is ignored.
        mTracking.stopTimeTrakingEvent(page, false);
        mTracking.stopTimeTrakingEvent(page, false);
        mTracking.stopTimeTrakingEvent(search, true);
        mTracking.stopTimeTrakingEvent(null, false);
        assertEquals(Arrays.asList("timing category=response time interval=1500 name=page label=7"),
                logs("Tracker"));
    }

    @Test
    public void eventsAndTimingsReachTheTrackerOnlyWithoutTheOptOut() {
        String launch = mTracking.startTimeTrackingEvent(TrackingEventResponseTime.APP_LAUNCH, null);
        mTracking.trackEvent(TrackingEventType.INFORMATION_DEVICE_NAME, "Pixel", 0L);
        // Opting out after the device event drops both the zoom event and the launch timing. This
        // holds even though the timing started before the opt-out, so only the device event is
        // logged.
        AppConfig.getInstance().setGoogleAnalyticsOptOut(true);
        mTracking.trackEvent(TrackingEventType.MAGAZINE_ZOOM_IN, null, 0L);
        mTracking.stopTimeTrakingEvent(launch, false);

        assertEquals(Arrays.asList("event category=information action=device name label=Pixel value=0"),
                logs("Tracker"));
    }

    @Test
    public void owaTrackingSendsTheEncodedTitleOnlyWhenEnabled() throws Exception {
        OWATracking owa = OWATracking.getInstance();
        // While disabled, the opened event is not reported at all.
        owa.setEnabled(false);
        owa.trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_OPENED, "Hidden", mContext);
        owa.setEnabled(true);
        // In the expected report, Ö, Ä and ü become Oe, Ae and ue, and each space becomes an
        // underscore. The '&' and '!' are dropped, so " & " leaves two underscores.
        owa.trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, "\u00d6sterreichs \u00c4rzte & M\u00fcsli!", mContext);

        List<String> commits = logs("SpringMobileOEWA");
        // The report is logged off the test thread, so the log is polled for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; commits.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            commits = logs("SpringMobileOEWA");
        }
        // Disabled again before asserting, so a failing assertion cannot leave the singleton
        // enabled for other tests.
        owa.setEnabled(false);
        assertEquals(1, commits.size());
        assertTrue(commits.get(0), commits.get(0).endsWith(" app=Jolie E-Mag debug=false"
                + " {cp=RedCont/Gesundheit/Medizin/epstart/Oesterreichs_Aerzte__Muesli/epend,"
                + " magazine_downloaded=Oesterreichs_Aerzte__Muesli}"));
    }

    /**
     * Collects only the message texts logged under one tag, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}

/*
 * Launches CoverManagerStartup under Robolectric and checks what it does at start. It checks the
 * configuration read from the activity's manifest meta-data, the log lines under the two tags read
 * by logs(), the intent handed to CoverManagerActionBar, and the payment service step. With the
 * StandInServer running, it also checks the two ways the licence check ends the start. start runs
 * the looper in 100 ms steps until a condition given by the test holds or 10 seconds pass, and it
 * returns the activity either way, so a timeout shows up as a failing assertion.
 */
package com.zenratra.keosklib.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class CoverManagerStartupTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With the analytics opt-out cleared, the tracking calls are made and logged, and the
        // offline test counts them.
        AppConfig.getInstance(mApp).setGoogleAnalyticsOptOut(false);
        // Clears log lines left by earlier tests so that logs() sees only this start's output.
        ShadowLog.clear();
    }

    /** Starts the launcher and runs its delayed start, then the main looper until done. */
    private CoverManagerStartup start(Intent intent, Predicate<CoverManagerStartup> done) throws Exception {
        CoverManagerStartup activity = Robolectric.buildActivity(CoverManagerStartup.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        // A do-while, so the looper runs at least once even when the condition already holds.
        do {
            // idleFor also advances the looper's clock, so posts delayed by up to 100 ms run in
            // each round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        } while (!done.test(activity) && System.currentTimeMillis() < end);
        return activity;
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void offlineTheStartReadsItsMetaDataTracksTheSessionAndStartsTheCoverManagerWithTheDeepLink() throws Exception {
        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("jolieemag://?mag_ext_id=jolie-2014-03&page=4"));
        // No server is started here, so this is the offline path; the condition waits for the
        // launcher to start its next activity.
        CoverManagerStartup activity = start(deeplink, a -> shadowOf(mApp).peekNextStartedActivity() != null);

        AppConfig config = AppConfig.getInstance();
        // Read from the manifest meta-data, under the key that the second test overrides.
        assertEquals("c0ffee-expired-2019", config.getAppToken());
        assertEquals(Constants.PaymentProvider.GOOGLE, config.getPaymentProvider());
        assertEquals(AppConfig.DeviceMarketType.GOOGLE, config.getDeviceMarketType());
        assertFalse(config.isBrandedApp());
        assertTrue(config.isInKeosk());
        List<String> tracked = logs("Tracker");
        // The list is the assertion message, so a wrong count prints every tracked line.
        assertEquals(tracked.toString(), 8, tracked.size());
        assertTrue(tracked.get(0), tracked.get(0).startsWith("event category=information action=orientation label="));
        assertTrue(tracked.get(4), tracked.get(4).startsWith("event category=information action=platform label=Android : "));
        assertTrue(tracked.get(7), tracked.get(7).startsWith("timing category=response time interval="));
        assertTrue(tracked.get(7), tracked.get(7).endsWith(" name=app launch label=null"));
        assertTrue(logs("Crittercism").get(0).startsWith("init app=jolieemag-crash-reports "));

        // the cover manager gets the deep link
        Intent coverManager = shadowOf(mApp).getNextStartedActivity();
        // getNextStartedActivity takes the intent that start only peeked at; the page stays a
        // string extra, as it was in the link's query.
        assertEquals(CoverManagerActionBar.class.getName(), coverManager.getComponent().getClassName());
        assertEquals("jolie-2014-03", coverManager.getStringExtra("mag_ext_id"));
        assertEquals("4", coverManager.getStringExtra("page"));
        // Checked bitwise because other flags may also be set.
        assertTrue((coverManager.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // the payment step: the store's user id, then the start closes
        assertFalse(activity.isFinishing());
        // The launcher stays open here and finishes only after GooglePaymentService has handled
        // the started command, which Await polls for.
        Intent payment = shadowOf(mApp).getNextStartedService();
        assertEquals(GooglePaymentService.class.getName(), payment.getComponent().getClassName());
        assertEquals(Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString(), payment.getAction());
        Robolectric.buildService(GooglePaymentService.class, payment).create().startCommand(0, 1);
        Await.until(activity::isFinishing);
    }

    @Test
    public void onlineTheLicenceServerRefusesAndTheStartCloses() throws Exception {
        // Started before the activities so that the licence check reaches it; stopped in finally.
        StandInServer server = StandInServer.start();
        try {
            // the manifest's token has expired: its page, whose button only exits
            CoverManagerStartup expired = start(new Intent(), a -> a.findViewById(R.id.web_view_layout).getVisibility() == View.VISIBLE);
            View webViewLayout = expired.findViewById(R.id.web_view_layout);
            Button close = (Button) expired.findViewById(R.id.close_web_view_button);
            assertEquals(View.VISIBLE, webViewLayout.getVisibility());
            assertEquals("https://localhost/licence/c0ffee-expired-2019",
                    shadowOf((WebView) expired.findViewById(R.id.web_view)).getLastLoadedUrl());
            assertEquals(expired.getString(R.string.exit), close.getText().toString());
            // The cover manager is not started on this path.
            assertEquals(null, shadowOf(mApp).getNextStartedActivity());
            // A raw ACTION_UP touch on the exit button, which the test expects to finish the
            // activity.
            close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertTrue(expired.isFinishing());

            // an unknown token: the error, and the start closes
            ComponentName component = new ComponentName(mApp, CoverManagerStartup.class);
            ActivityInfo info = mApp.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            // Changes the meta-data that the package manager returns for the activity, so the next
            // start reads the unknown token.
            info.metaData.putString("com.zenratra.startup.appToken", "no-such-token");
            shadowOf(mApp.getPackageManager()).addOrUpdateActivity(info);
            CoverManagerStartup refused = start(new Intent(), a -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's message is the server's error text, a blank line, then the close_app
            // string.
            assertEquals("unknown app token no-such-token\n\n" + refused.getString(R.string.close_app),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle() runs what the click posted, so isFinishing is up to date.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(refused.isFinishing());
            // The refused start does not launch the cover manager either.
            assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}

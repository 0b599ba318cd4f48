/*
 * Drives AbstractConnectionMonitoringActivity with connectivity broadcasts and checks the
 * callbacks it reports, which the Monitored subclass records in order. The test first keeps a
 * statistics event on the device while no server answers. It then starts the StandInServer, so the
 * returning connection both sends that event and runs an authentication that the server refuses
 * for the configured app token.
 */
package com.zenratra.keosklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.StandInServer;
import com.zenratra.standin.StatisticsRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitoringTest {

    /** Writes down each callback of the connection monitoring. */
    public static class Monitored extends AbstractConnectionMonitoringActivity {
        /**
         * Callback names in call order; the test compares its toString, such as "[lost,
         * established, ...]".
         */
        final List<String> calls = new ArrayList<>();

        protected void onConnectionLost() {
            calls.add("lost");
        }

        protected void onConnectionEstablished() {
            calls.add("established");
        }

        protected void onAuthentificationSucceeded() {
            calls.add("authentified");
        }

        protected void onAuthentificationAborted(boolean cancelled, String message) {
            calls.add("aborted " + message);
        }

        protected void onAuthentificationAppTokenExpired(Date till, String link, String message) {
            calls.add("expired");
        }

        protected void onAuthentificationSucceededWithAppTokenWarning(Date from, String link, String message) {
            calls.add("warning");
        }
    }

    /**
     * Sends the platform's connectivity broadcast with the no-connectivity flag, then runs the
     * main looper so the receiver has handled it before the caller asserts.
     */
    private static void connectivity(Context context, boolean lost) {
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLossIsToldOnceAndTheReturnSendsOfflineStatisticsAndAuthenticatesAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Util.selectServer(Util.ServerNames.LIVE);
        // The aborted callback's message below carries this token.
        AppConfig.getInstance(app).setAppToken("no-such-token");
        // an event that can't be sent while the server is away is kept on the device
        Statistics.getInstance().magazineCloseEvent(app, "7", "1001");
        // Waits until the event is written to the OfflineStatistics preferences, so something is
        // waiting to be sent once the connection returns.
        Await.until(() -> app.getSharedPreferences("OfflineStatistics", Context.MODE_PRIVATE).contains("events"));

        Monitored activity = Robolectric.buildActivity(Monitored.class).setup().get();
        connectivity(activity, true);
        // The repeated loss is told only once, as the single "lost" entry asserted below shows.
        connectivity(activity, true);
        // connected, but the server can't be reached: still lost
        connectivity(activity, false);
        assertEquals("[lost]", activity.calls.toString());

        StandInServer server = StandInServer.start();
        try {
            List<Map<String, String>> events = StatisticsRoute.events(server);
            // Two broadcasts, yet only one "established" and one authentication result are
            // expected.
            connectivity(activity, false);
            connectivity(activity, false);
            // Waits for both the callbacks and the server side, because the statistics upload and
            // the authentication finish separately.
            Await.until(() -> activity.calls.size() == 3 && events.size() == 1);
            assertEquals("[lost, established, aborted unknown app token no-such-token]", activity.calls.toString());
            assertEquals("closed", events.get(0).get("event"));
            assertEquals("1001", events.get(0).get("mag_id"));

            // the licence server refused: the error closes the activity
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());

            connectivity(activity, true);
            // A loss after the return is told again, as the fourth entry, even while the activity
            // is finishing.
            assertEquals("lost", activity.calls.get(3));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            server.stop();
        }
    }
}

/*
 * Checks that magazine statistics events reach the server run by StandInServer, and that an event
 * sent while no server answers is kept in the OfflineStatistics preferences and sent later by
 * sendOfflineTracking. Each test calls a Statistics method and then polls the list filled by
 * StatisticsRoute with waitFor, until the expected count arrives or ten seconds pass. Both tests
 * use the Statistics singleton and the same preferences file. Each one therefore ends by checking
 * that the 'events' key is empty, which leaves nothing kept for the next test.
 */
package com.zenratra.keosklib.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.standin.StandInServer;
import com.zenratra.standin.StatisticsRoute;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The kept-events store. The tests read only its 'events' key, which is null whenever nothing
     * is waiting to be sent.
     */
    private final SharedPreferences mKept = mContext.getSharedPreferences("OfflineStatistics", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Runs before each test, so every event is built against the same selected server.
        Util.selectServer(Util.ServerNames.LIVE);
    }

    @Test
    public void eventsReachTheStatisticsServer() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            List<Map<String, String>> events = StatisticsRoute.events(server);
            Statistics.getInstance().magazineOpenedEvent(mContext, "12", "42", true, null);
            // Waiting after each call keeps the three events in call order. Indexes 0, 1 and 2 can
            // then be checked as opened, page and closed.
            waitFor(events, 1);
            Statistics.getInstance().magazinePageOpenedEvent(6, 7, mContext, "12", "42", true);
            waitFor(events, 2);
            Statistics.getInstance().magazineCloseEvent(mContext, "42", "12");
            waitFor(events, 3);

            assertEquals("opened", events.get(0).get("event"));
            assertEquals("true", events.get(0).get("for_sale"));
            // A null referrer leaves the key out of the request entirely, rather than sending an
            // empty value.
            assertFalse(events.get(0).containsKey("referrer"));
            assertEquals("page", events.get(1).get("event"));
            assertEquals("6", events.get(1).get("page_left"));
            assertEquals("7", events.get(1).get("page_right"));
            assertEquals("closed", events.get(2).get("event"));
            assertEquals("12", events.get(2).get("mag_id"));
            assertEquals("42", events.get(2).get("owner_id"));
            // Delivered events are never written to the kept store.
            assertNull(mKept.getString("events", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEventThatCannotBeSentIsKeptAndSentLater() throws Exception {
        long before = System.currentTimeMillis();
        // No server is running yet, so this send fails. The event, with for_sale false and the
        // deeplink referrer, is expected to land in the kept store.
        Statistics.getInstance().magazineOpenedEvent(mContext, "12", "42", false, "deeplink");
        // Polls every 20 ms for up to 10 s, until the failed send has written the 'events' key.
        for (long end = System.currentTimeMillis() + 10000; mKept.getString("events", null) == null; ) {
            assertTrue("event not kept", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Together with before, this brackets the moment the event was created, for the time check
        // below.
        long keptAt = System.currentTimeMillis();

        StandInServer server = StandInServer.start();
        try {
            List<Map<String, String>> events = StatisticsRoute.events(server);
            Statistics.getInstance().sendOfflineTracking(mContext);
            waitFor(events, 1);
            // A second flush right after the first must send nothing, because the first one
            // emptied the kept store. The 200 ms pause gives a duplicate time to arrive before the
            // count is checked.
            Statistics.getInstance().sendOfflineTracking(mContext);
            Thread.sleep(200);

            assertEquals(1, events.size());
            assertEquals("deeplink", events.get(0).get("referrer"));
            assertEquals("false", events.get(0).get("for_sale"));
            long time = Long.parseLong(events.get(0).get("time"));
            // The time sent is when the event happened, not when the later flush ran, so it lies
            // between before and keptAt.
            assertTrue(time >= before && time <= keptAt);
            assertNull(mKept.getString("events", null));
        } finally {
            server.stop();
        }
    }

    /**
     * Polls the list every 20 ms. Once 10 s pass without reaching count, it fails and reports how
     * many events arrived.
     */
    private static void waitFor(List<?> events, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; events.size() < count; ) {
            assertTrue("events received: " + events.size(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

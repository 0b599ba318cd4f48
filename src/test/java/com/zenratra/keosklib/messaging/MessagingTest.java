/*
 * Checks push messaging in both directions against a StandInServer and the notification shadows.
 * The register helper repeats the start sequence: ProjectNumberApiCall fetches the project number
 * on a thread pool, and its listener hands the number to MessagingDispatcher, which registers with
 * the push system chosen by AppConfig's market type. PushRoute.registrations shows what the server
 * recorded for each device uuid. The second test sends a RECEIVE broadcast the way the push system
 * would, then reads the posted notification and its PendingIntent.
 */
package com.zenratra.keosklib.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.messaging.amazon.AmazonMessagingHandler;
import com.zenratra.keosklib.messaging.google.GoogleMessagingHandler;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.PushRoute;
import com.zenratra.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Asks the server for the project number and registers with it, as the start does. */
    private static void register(Context context) {
        // The failure callbacks are empty, so an aborted call only shows up as Await timing out.
        ProjectNumberApiCall call = new ProjectNumberApiCall(context);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberApiCall.ProjectNumberResponse>() {
            @Override
            public void onCallFinished(String url, ProjectNumberApiCall.ProjectNumberResponse response, int status) {
                MessagingDispatcher.startRegisterToCloudMessaging(context, response.getProjectNumber());
            }

            @Override
            public void onCallAborted(String url, boolean cancelled, int status, String message) {
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        call.executeOnThreadPool();
    }

    @Test
    public void theRegistrationIdOfEachPushSystemReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance(context);
        config.setAppToken("app-token-1");
        // commit() writes synchronously, so the uuid is in place before register runs; the
        // server's registrations are keyed by this value.
        context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit()
                .putString("uuidKey", "device-9").commit();
        StandInServer server = StandInServer.start();
        try {
            // The test polls this map with Await after registering, so entries the server records
            // later are expected to appear in it.
            Map<String, Map<String, String>> registrations = PushRoute.registrations(server);
            config.setDeviceMarketType(AppConfig.DeviceMarketType.GOOGLE);
            register(context);
            Await.until(() -> registrations.containsKey("device-9"));
            String google = new GoogleMessagingHandler(context).getRegistrationId();
            assertNotNull(google);
            assertEquals(google, registrations.get("device-9").get("push_token"));
            assertEquals("app-token-1", registrations.get("device-9").get("app_token"));

            // Cleared so that the second Await waits for the AMAZON registration, not the earlier
            // GOOGLE one for the same device.
            registrations.clear();
            config.setDeviceMarketType(AppConfig.DeviceMarketType.AMAZON);
            register(context);
            Await.until(() -> registrations.containsKey("device-9"));
            String amazon = new AmazonMessagingHandler(context).getRegistrationId();
            assertNotNull(amazon);
            assertEquals(amazon, registrations.get("device-9").get("push_token"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anIncomingPushPostsANotificationWithTheDeepLink() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance(context).setDeviceMarketType(AppConfig.DeviceMarketType.GOOGLE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // the push system hands the message to the receiver that the manifest names
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Jolie").putExtra("message", "The new issue is out")
                .putExtra("mag_ext_id", "4711").putExtra("page", "12");
        // Idling the main looper runs the receiver, which posts the notification before it is
        // read.
        context.sendBroadcast(push);
        ShadowLooper.idleMainLooper();

        // Title and text come from the title and message extras.
        Notification notification = shadowOf(manager).getNotification(AbstractMessagingHandler.NOTIFICATION_ID);
        assertEquals("Jolie", shadowOf(notification).getContentTitle().toString());
        assertEquals("The new issue is out", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // The deep link is built from the mag_ext_id and page extras, opened with ACTION_VIEW.
        assertEquals("jolieemag://?mag_ext_id=4711&page=12", opens.getDataString());
        assertEquals(Intent.ACTION_VIEW, opens.getAction());

        // without a magazine the notification opens nothing
        push.removeExtra("mag_ext_id");
        context.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        // The second push uses the same NOTIFICATION_ID, so it replaces the first; without a
        // magazine id it carries no content intent.
        assertNull(shadowOf(manager).getNotification(AbstractMessagingHandler.NOTIFICATION_ID).contentIntent);
    }
}

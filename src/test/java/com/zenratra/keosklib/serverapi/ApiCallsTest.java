/*
 * Tests the messaging and push-configuration server calls end to end against a StandInServer
 * started fresh for each test. Each call goes through run(), which installs a Result listener,
 * executes the call on the thread pool and polls until the listener reports it finished or
 * aborted. The tests check what the listener received, meaning the status code and the parsed
 * response, and also what the server kept. They also cover answers that are an error, have no body
 * or are not JSON, a cancelled call, and a server that is not running.
 */
package com.zenratra.keosklib.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.messaging.MessagingRegistrationApiCall;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall.PushConfigResponse;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall.PushConfigSetting;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall.PushNotificationSettings;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.PushRoute;
import com.zenratra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    /**
     * Started in setUp and stopped in tearDown, so a test that stops it to get an unreachable
     * server must start a new one before it ends.
     */
    private StandInServer mServer;
    private Context mContext;

    /** What a call handed to its listener. */
    static class Result<T> implements AbstractGenericAPICall.GenericApiCallListener<T> {
        /**
         * The flags are volatile because the callbacks run on the call's worker thread while run()
         * polls them from the test thread. result and statusCode are written before the flag is
         * set, so a reader that sees the flag also sees them.
         */
        volatile boolean finished;
        volatile boolean aborted;
        volatile boolean abortCancelled;
        T result;
        int statusCode;

        @Override
        public void onCallFinished(String urlString, T resultObject, int code) {
            result = resultObject;
            statusCode = code;
            finished = true;
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int code, String errorMessage) {
            abortCancelled = cancelled;
            statusCode = code;
            aborted = true;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
        }
    }

    /**
     * Returns the listener whichever terminal callback fired, so the caller tells a finish from an
     * abort by the flags or the status. A call that only asks to be sent again leaves both flags
     * unset.
     */
    static <T> Result<T> run(AbstractGenericAPICall<T> call) throws InterruptedException {
        final Result<T> result = new Result<>();
        call.setListener(result);
        call.executeOnThreadPool();
        Await.until(() -> result.finished || result.aborted);
        return result;
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Stored before any call, because the token reaches the server with the registration, as
        // the app_token assertion below checks.
        AppConfig.getInstance(mContext).setAppToken("app-token-1");
        mServer = StandInServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void theProjectNumberAndTheRegistrationReachTheServer() throws Exception {
        Result<ProjectNumberApiCall.ProjectNumberResponse> number = run(new ProjectNumberApiCall(mContext));
        assertEquals(200, number.statusCode);
        assertEquals("480213576904", number.result.getProjectNumber());

        // The uuidKey preference is the device id that the registration is sent with, and the
        // server files what it kept under that id, which is why the lookup below uses device-7.
        mContext.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit()
                .putString("uuidKey", "device-7").commit();
        // The push token is derived from the first answer, so a wrong project number shows in what
        // the server kept: "reg-" plus 480213576904 gives reg-480213576904.
        Result<Void> registration = run(new MessagingRegistrationApiCall(mContext, "reg-" + number.result.getProjectNumber(),
                "fr", "Etc/GMT+1"));
        assertEquals(204, registration.statusCode);

        Map<String, String> kept = PushRoute.registrations(mServer).get("device-7");
        assertEquals("reg-480213576904", kept.get("push_token"));
        assertEquals("app-token-1", kept.get("app_token"));
        assertEquals("fr", kept.get("language"));
        assertEquals("Etc/GMT+1", kept.get("time_zone"));
        assertEquals("Android", kept.get("device_type"));
    }

    @Test
    public void aSavedPushConfigIsWhatTheNextReadReturns() throws Exception {
        List<PushConfigResponse> config = run(new PushConfigApiCall(mContext)).result;
        assertEquals(2, config.size());
        assertEquals("Jolie", config.get(0).getGroupTitle());
        PushNotificationSettings offers = config.get(0).getPushNotificationSettings().get(1);
        assertEquals("special_offers", offers.getKey());
        assertFalse(offers.isValue());

        offers.setValue(true);
        PushConfigSetting setting = new PushConfigSetting();
        setting.setGroup_external_id(config.get(0).getGroupExternalId());
        // Only that one setting of that one group is sent back, with its value flipped to true.
        setting.setPush_notification_settings(Collections.singletonList(offers));
        Result<List<PushConfigResponse>> saved = run(new PushConfigApiCall(mContext, Collections.singletonList(setting)));
        assertEquals(204, saved.statusCode);
        // A 204 answer has no body, so the save reports success with a null list.
        assertNull(saved.result);

        List<PushConfigResponse> again = run(new PushConfigApiCall(mContext)).result;
        assertEquals("Jolie", again.get(0).getGroupTitle());
        assertTrue(again.get(0).getPushNotificationSettings().get(0).isValue());
        assertTrue(again.get(0).getPushNotificationSettings().get(1).isValue());
        // The second group was not part of the save, and its first setting still reads false.
        assertFalse(again.get(1).getPushNotificationSettings().get(0).isValue());
    }

    @Test
    public void errorAnswersEmptyAnswersAndNoServerReachTheListener() throws Exception {
        // 400 and above: the body comes from the error stream and is parsed all the same
        ProjectNumberApiCall missing = new ProjectNumberApiCall(mContext);
        // A route the server does not serve answers 404, and that body is still parsed, so the
        // response object exists but holds no project number.
        missing.setUrlString(Util.getServerUrlBase() + "/clientapi/v1/google/no_such_route");
        Result<ProjectNumberApiCall.ProjectNumberResponse> notFound = run(missing);
        assertEquals(404, notFound.statusCode);
        assertNull(notFound.result.getProjectNumber());

        // no body at all (a HEAD request): the status, with no response
        ProjectNumberApiCall head = new ProjectNumberApiCall(mContext);
        head.setUrlString(missing.getUrlString());
        // Same 404 route, but a HEAD answer has no body, so nothing is parsed and the result stays
        // null.
        head.setRequestMethod("HEAD");
        Result<ProjectNumberApiCall.ProjectNumberResponse> noBody = run(head);
        assertEquals(404, noBody.statusCode);
        assertNull(noBody.result);

        // an answer that is not JSON (here the content XML): no response
        ProjectNumberApiCall xml = new ProjectNumberApiCall(mContext);
        xml.setUrlString(Util.getMagazineContentXmlUrl("1001"));
        Result<ProjectNumberApiCall.ProjectNumberResponse> notJson = run(xml);
        assertEquals(200, notJson.statusCode);
        assertNull(notJson.result);

        // a cancelled call is aborted as cancelled, without a status
        ProjectNumberApiCall cancelled = new ProjectNumberApiCall(mContext);
        cancelled.cancel(false);
        Result<ProjectNumberApiCall.ProjectNumberResponse> aborted = run(cancelled);
        assertTrue(aborted.aborted && aborted.abortCancelled);
        assertEquals(AbstractGenericAPICall.NO_STATUS_CODE, aborted.statusCode);

        // no server: an empty answer, no status and no response
        mServer.stop();
        Result<ProjectNumberApiCall.ProjectNumberResponse> down = run(new ProjectNumberApiCall(mContext));
        // With the server stopped the connection fails, and the listener gets status 0 and no
        // response.
        assertEquals(0, down.statusCode);
        assertNull(down.result);
        // Restarted so that tearDown has a running server to stop.
        mServer = StandInServer.start();
    }
}

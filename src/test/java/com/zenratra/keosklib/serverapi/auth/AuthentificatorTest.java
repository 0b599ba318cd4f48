/*
 * Tests how Authentificator reports the licence server's answers to its listener, and how
 * AuthentificateUUIDApiCall reports a request that the server rejects as incomplete. Outcomes
 * turns each callback into a line of text, so a whole sequence can be compared as one string.
 * authentificate() stores the app token, starts an authentication and waits for the first
 * callback. Each test starts its StandInServer and stops it in a finally block, so a later step
 * can run with no server at all.
 */
package com.zenratra.keosklib.serverapi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthentificatorTest {

    /** Each callback that the Authentificator gave, as text. */
    static class Outcomes implements Authentificator.AuthentificatorListener {
        final List<String> calls = new ArrayList<>();
        Date expires;

        @Override
        public void onAuthentified(String appId) {
            calls.add("authentified " + appId);
        }

        @Override
        public void onAborted(boolean hasTimedOut, String debugMessage) {
            calls.add("aborted " + hasTimedOut + " " + debugMessage);
        }

        @Override
        public void onAppTokenExpired(Date date, String expiredLink, String message) {
            expires = date;
            calls.add("expired " + expiredLink + " " + message);
        }

        @Override
        public void onAppTokenWarning(Date date, String expiredLink, String message) {
            calls.add("warning " + expiredLink);
        }
    }

    /**
     * Checks the value that authentificate returns: the test expects true on the first run after
     * the preferences are cleared, and false later. It returns as soon as at least one callback
     * has been recorded.
     */
    private static Outcomes authentificate(Context context, String appToken, boolean firstTime) throws Exception {
        AppConfig.getInstance(context).setAppToken(appToken);
        Outcomes outcomes = new Outcomes();
        Authentificator authentificator = new Authentificator();
        authentificator.setListener(outcomes);
        assertEquals(firstTime, authentificator.authentificate(context));
        Await.until(() -> !outcomes.calls.isEmpty());
        return outcomes;
    }

    @Test
    public void theLicenceServerRefusesUnknownAndExpiredTokens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the private preferences removes any uuid or app id left by another test, so the
        // first authentication starts from nothing stored.
        context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE).edit().clear().commit();
        StandInServer server = StandInServer.start();
        try {
            Outcomes unknown = authentificate(context, "no-such-token", true);
            assertEquals("[aborted false unknown app token no-such-token]", unknown.calls.toString());
            // The uuid from that first attempt is kept so the test can check that the expired
            // token does not replace it.
            String uuid = Authentificator.getUUID(context);

            Outcomes expired = authentificate(context, "c0ffee-expired-2019", false);
            // The expired callback carries the licence link for the token and the server's
            // message, and no other callback came with it.
            assertEquals("[expired https://localhost/licence/c0ffee-expired-2019"
                    + " The licence of Jolie E-Mag Archive expired on 2019-06-30.]", expired.calls.toString());
            // The expiry reaches the listener as a Date equal to 2019-06-30 parsed in the default
            // time zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2019-06-30"), expired.expires);
            // the device keeps its uuid, and no app id is stored
            assertEquals(uuid, Authentificator.getUUID(context));
            assertFalse(context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE)
                    .contains(Authentificator.APP_ID_KEY));
        } finally {
            server.stop();
        }

        // Once the server is stopped, the same expired token gives a plain abort, not a time-out,
        // with the unreachable-server message.
        Outcomes down = authentificate(context, "c0ffee-expired-2019", false);
        assertEquals("[aborted false The server could not be reached]", down.calls.toString());
    }

    @Test
    public void anIncompleteRequestIsNotValidated() throws Exception {
        // The fourth argument is empty, and the server names language as the missing parameter.
        AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall("no-such-token", "device-1", "1080x1920", "", "Android%2015");
        List<Integer> notValidated = new ArrayList<>();
        call.setAuthentificateUUIDApiCallListener(new AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener() {
            public void onSuccess(String url, AuthentificateUUIDApiCall.UUIDResponse response, int status) { }
            public void onSuccessWithExpirationWarning(String url, AuthentificateUUIDApiCall.UUIDResponse response, int status) { }
            public void onNotValidated(String url, AuthentificateUUIDApiCall.UUIDResponse response, int status) {
                assertEquals("missing parameter language", response.getError());
                notValidated.add(status);
            }
            public void onAppTokenInvalid(String url, AuthentificateUUIDApiCall.UUIDResponse response, int status) { }
            public void onAppTokenExpired(String url, AuthentificateUUIDApiCall.UUIDResponse response, int status) { }
            public void onError(String url, AuthentificateUUIDApiCall.UUIDResponse response, int status) { }
        });
        StandInServer server = StandInServer.start();
        try {
            call.executeOnThreadPool();
            Await.until(() -> !notValidated.isEmpty());
        } finally {
            server.stop();
        }
        // Exactly one not-validated callback arrived, and it carried the 400 status.
        assertEquals("[400]", notValidated.toString());
    }
}

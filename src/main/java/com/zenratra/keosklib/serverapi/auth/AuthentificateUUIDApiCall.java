/*
 * Builds the authentication URL in the constructor and, once the base call has fetched the answer,
 * turns it into one listener callback. onResponseReceived first checks the body: an empty body, or
 * one Gson cannot read, aborts through the generic listener. Otherwise the status code selects the
 * callback on AuthentificateUUIDApiCallListener. That listener is optional; without it a readable
 * answer is dropped silently, so it must be set before the answer arrives.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import java.util.Locale;

/**
 * Authentificates the device uuid of an app at the server, which checks the app token (the
 * licence of the app).
 * Scheme: {HOST}/clientapi/v1/auth/app/{apptoken}/udid/{uuid}?resolution=..&language=..&os=..
 *
 * The answer decides the callback: below 400 a success (with an expiration warning when the
 * answer holds a warning date), 400 not validated, 401 an invalid app token, 403 an expired app
 * token, any other status an error. No answer at all (an empty body) aborts the call.
 */
public class AuthentificateUUIDApiCall extends AbstractGenericAPICall<AuthentificateUUIDApiCall.UUIDResponse> {

    private static final String LOG_TAG = AuthentificateUUIDApiCall.class.getSimpleName();

    private static final int NOT_VALIDATED = 400;
    private static final int APP_TOKEN_INVALID = 401;
    private static final int APP_TOKEN_EXPIRED = 403;

    /**
     * Set after construction. While it is null, only aborts are reported.
     */
    private AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener;

    /**
     * @param appToken   token of the app, as the server knows it
     * @param uuid       uuid of the device
     * @param resolution screen resolution, such as "1080x1920"
     * @param language   language code, such as "en"
     * @param os         operating system, already URL-encoded
     */
    public AuthentificateUUIDApiCall(String appToken, String uuid, String resolution, String language, String os) {
        super(null);
        // The values go into the path and query as given, with no encoding here, so callers pass
        // them already encoded. For example, token abc, uuid 42, 1080x1920, en and android give
        // …/auth/app/abc/udid/42?resolution=1080x1920&language=en&os=android.
        setUrlString(String.format(Locale.US,
                Util.getServerUrlBase() + "/clientapi/v1/auth/app/%s/udid/%s?resolution=%s&language=%s&os=%s",
                appToken, uuid, resolution, language, os));
    }

    public void setAuthentificateUUIDApiCallListener(AuthentificateUUIDApiCallListener listener) {
        mAuthentificateUUIDApiCallListener = listener;
    }

    /**
     * Informs about the outcome of the authentification that the server answered.
     */
    public interface AuthentificateUUIDApiCallListener {
        void onSuccess(String urlString, UUIDResponse response, int statusCode);

        void onSuccessWithExpirationWarning(String urlString, UUIDResponse response, int statusCode);

        void onNotValidated(String urlString, UUIDResponse response, int statusCode);

        void onAppTokenInvalid(String urlString, UUIDResponse response, int statusCode);

        void onAppTokenExpired(String urlString, UUIDResponse response, int statusCode);

        void onError(String urlString, UUIDResponse response, int statusCode);
    }

    @Override
    protected boolean shouldDownloadData() {
        // Asks the base call to download the body, since onResponseReceived needs it for parsing.
        return true;
    }

    @Override
    protected void onResponseReceived(String serverResponse, int statusCode) {
        UUIDResponse response = null;
        String abortMessage = null;
        if (serverResponse == null || serverResponse.equals("")) {
            // an unreachable server leaves the status code 0
            abortMessage = statusCode == 0 ? "The server could not be reached"
                    : "The server sent an empty answer (status " + statusCode + ")";
        } else {
            try {
                response = new Gson().fromJson(serverResponse, UUIDResponse.class);
            } catch (JsonSyntaxException e) {
                Log.w(LOG_TAG, "answer could not be read: " + e.getMessage());
            }
            // Gson also returns null without an exception for input that holds only whitespace,
            // which ends up here too.
            if (response == null) {
                abortMessage = "The server's answer could not be read (status " + statusCode + ")";
            }
        }

        if (abortMessage != null) {
            if (getGenericListener() != null) {
                // onCallAborted gets the status code (0 for an unreachable server) together with
                // the message.
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, abortMessage);
            }
            return;
        }
        // Checked only after the abort path, so aborts still reach the generic listener when no
        // specific listener is set.
        if (mAuthentificateUUIDApiCallListener == null) {
            return;
        }

        // Any status below 400 counts as success, 1xx and 3xx included. For example, 200 with
        // warning_date set gives onSuccessWithExpirationWarning.
        if (statusCode < NOT_VALIDATED) {
            // Only the presence of the date matters; its value is not parsed here.
            if (response.getWarning_date() != null) {
                mAuthentificateUUIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), response, statusCode);
            } else {
                mAuthentificateUUIDApiCallListener.onSuccess(getUrlString(), response, statusCode);
            }
        } else if (statusCode == NOT_VALIDATED) {
            mAuthentificateUUIDApiCallListener.onNotValidated(getUrlString(), response, statusCode);
        } else if (statusCode == APP_TOKEN_INVALID) {
            mAuthentificateUUIDApiCallListener.onAppTokenInvalid(getUrlString(), response, statusCode);
        } else if (statusCode == APP_TOKEN_EXPIRED) {
            mAuthentificateUUIDApiCallListener.onAppTokenExpired(getUrlString(), response, statusCode);
        } else {
            mAuthentificateUUIDApiCallListener.onError(getUrlString(), response, statusCode);
        }
    }

    /**
     * The server's answer. Gson fills the fields by their JSON keys, so the field names must stay
     * as they are; dates are written "yyyy-MM-dd".
     */
    public static class UUIDResponse {
        private String key;
        private String error;
        private String message;
        private String warning_date;
        private String warning_link;
        private String expire_date;
        private String expired_link;

        public String getKey() {
            return key;
        }

        public String getError() {
            return error;
        }

        public String getMessage() {
            return message;
        }

        public String getWarning_date() {
            return warning_date;
        }

        public String getWarning_link() {
            return warning_link;
        }

        public String getExpire_date() {
            return expire_date;
        }

        public String getExpired_link() {
            return expired_link;
        }
    }
}

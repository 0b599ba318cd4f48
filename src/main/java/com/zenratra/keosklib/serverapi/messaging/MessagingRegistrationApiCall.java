/*
 * Sends the device's push registration token to the backend. The constructor builds the URL from
 * the app token and the UUID that Authentificator stored, then adds four put parameters: the
 * token, language, time zone and a fixed device type. Only a 204 reply is reported to the generic
 * listener, and it carries no payload.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;

import java.util.Locale;

/**
 * This class sends the registration token to the backend.
 * Scheme: {HOST}/clientapi/v1/push/app/{apptoken}/udid/{udid}
 */
public class MessagingRegistrationApiCall extends AbstractGenericAPICall<Void> {

    private final static String PUSH_TOKEN = "push_token";
    private final static String LANGUAGE = "language";
    private final static String TIME_ZONE = "time_zone";
    private final static String DEVICE_TYPE = "device_type";
    private final static String DEVICE_TYPE_VALUE = "Android";
    /**
     * The only status treated as success. Any other status produces no callback from this class.
     */
    private static final int SUCCCES = 204;


    /**
     * @param registrationId push registration token
     * @param language Sent as a request parameter
     * @param timeZone  Sent as a request parameter
     */
    public MessagingRegistrationApiCall(Context context, String registrationId, String language, String timeZone) {
        super(context);
        String appToken = AppConfig.getInstance().getAppToken();

        // Reads the UUID that Authentificator.authentificate stored. If none is stored yet, %s
        // writes the text "null" into the path.
        String uuid = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).
                getString(Authentificator.UUID_KEY, null);

        setUrlString(String.format(Locale.US,
                Util.getServerUrlBase() + "/clientapi/v1/push/app/%s/udid/%s",  appToken, uuid));

        getPutParameters().put(PUSH_TOKEN, registrationId);
        getPutParameters().put(LANGUAGE, language);
        getPutParameters().put(TIME_ZONE, timeZone);
        getPutParameters().put(DEVICE_TYPE, DEVICE_TYPE_VALUE);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(final String downloadData, int statusCode) {
        // Error statuses are dropped silently. The payload is null because the call is typed Void.
        if (statusCode == SUCCCES && getGenericListener() != null){
            getGenericListener().onCallFinished(getUrlString(), null, SUCCCES);
        }
    }
}

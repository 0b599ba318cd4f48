/*
 * Registers the app at Google Cloud Messaging in a background task. The returned id is stored in
 * the app's private preferences, then forwarded to sendRegistrationIdToBackend. getRegistrationId
 * reads the stored id back. A failed registration keeps the previously stored id and sends nothing
 * to the backend.
 */
package com.zenratra.keosklib.messaging.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.messaging.AbstractMessagingHandler;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

import java.io.IOException;

/**
 * Messaging handler for devices of the Google market: registers the app at Google Cloud
 * Messaging with the project number, keeps the registration id and sends it to the backend.
 */
public class GoogleMessagingHandler extends AbstractMessagingHandler {

    private static final String LOG_TAG = GoogleMessagingHandler.class.getSimpleName();

    /**
     * Key of the registration id in the app's preferences ("MyDataDocument").
     */
    private static final String REGISTRATION_ID_KEY = "gcmRegistrationId";

    public GoogleMessagingHandler(Context context) {
        super(context);
    }

    /**
     * Returns the registration id kept from the last registration, or null before the first one.
     */
    @Override
    public String getRegistrationId() {
        // Null until a registration has succeeded once; a later failed registration leaves the
        // earlier id in place.
        return getPreferences().getString(REGISTRATION_ID_KEY, null);
    }

    /**
     * Registers in the background, since Google Cloud Messaging answers over the network; the id
     * is kept and sent to the backend. A failed registration is only logged.
     */
    @Override
    public void registerAppToCloudMessaging(final String projectNumber) {
        new AsyncTaskThreadPool<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // This blocking network call is why the registration runs in the background
                    // step.
                    return GoogleCloudMessaging.getInstance(mContext).register(projectNumber);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "registration failed: " + e.getMessage());
                    // Null marks the failure for onPostExecute, which then skips both storing and
                    // sending.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    Log.i(LOG_TAG, "registered at cloud messaging: " + registrationId);
                    // The id is committed before it is sent, so getRegistrationId already returns
                    // the new id while the backend step runs.
                    getPreferences().edit().putString(REGISTRATION_ID_KEY, registrationId).commit();
                    sendRegistrationIdToBackend(registrationId);
                }
            }
        }.executeOnThreadPool();
    }

    private SharedPreferences getPreferences() {
        // MODE_PRIVATE preferences, found by the name in Util.MY_PRIVATE_DOCUMENT, so every call
        // reaches the same stored id.
        return mContext.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE);
    }
}

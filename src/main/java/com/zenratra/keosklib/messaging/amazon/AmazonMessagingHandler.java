/*
 * Registers the app at Amazon Device Messaging in a background task, then passes the id to
 * sendRegistrationIdToBackend from onPostExecute. Nothing is stored by this class;
 * getRegistrationId asks ADM each time.
 */
package com.zenratra.keosklib.messaging.amazon;

import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.messaging.AbstractMessagingHandler;
import com.zenratra.keosklib.util.Log;

/**
 * Messaging handler for devices of the Amazon market: registers the app at Amazon Device
 * Messaging (ADM), which keeps the registration id, and sends the id to the backend.
 */
public class AmazonMessagingHandler extends AbstractMessagingHandler {

    private static final String LOG_TAG = AmazonMessagingHandler.class.getSimpleName();

    public AmazonMessagingHandler(Context context) {
        super(context);
    }

    /**
     * Returns the registration id that ADM holds for the app, or null before the first
     * registration.
     */
    @Override
    public String getRegistrationId() {
        // A new ADM object is made per call; the id lives with ADM, not in this class.
        return new ADM(mContext).getRegistrationId();
    }

    /**
     * Registers in the background and sends the id to the backend.
     */
    @Override
    public void registerAppToCloudMessaging(final String projectNumber) {
        new AsyncTaskThreadPool<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The registration runs in doInBackground; its return value is the id that
                // onPostExecute receives.
                return new ADM(mContext).register(projectNumber);
            }

            @Override
            protected void onPostExecute(String registrationId) {
                Log.i(LOG_TAG, "registered at ADM: " + registrationId);
                // The id is forwarded as returned by ADM, with nothing stored locally.
                sendRegistrationIdToBackend(registrationId);
            }
        }.executeOnThreadPool();
    }
}

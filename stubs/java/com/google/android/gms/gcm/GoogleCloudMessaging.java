package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (Google Play services), which is not served by
 * Maven Central: only the members that the app calls. Registering hands back a registration id
 * made from the app's package and the sender ids (project numbers); nothing leaves the device.
 */
public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Registers the app for messages of the given senders.
     *
     * @return the registration id of this app for these senders
     * @throws IOException when no sender id is given
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String app = mContext.getPackageName() + ":" + String.join(",", senderIds);
        // Unlike the real register, this one never fails for lack of service, and equal package
        // and sender ids, in the same order, give equal ids.
        return "gcm-" + UUID.nameUUIDFromBytes(app.getBytes("UTF-8"));
    }
}

package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging's client (the ADM class that MessagingDispatcher looks up
 * by name), which is not served by Maven Central: only the members that the app calls. The real
 * ADM registers in the background and hands the id to the app's message handler; this one
 * registers at once and returns the id, made from the app's package and the project number. It
 * keeps the id for the app, as ADM does; nothing leaves the device.
 */
public class ADM {

    private static final String PREFERENCES = "com.amazon.device.messaging";
    private static final String REGISTRATION_ID = "registrationId";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @return the registration id of this app, null while it is not registered
     */
    public String getRegistrationId() {
        return preferences().getString(REGISTRATION_ID, null);
    }

    /**
     * Registers the app and keeps its registration id.
     *
     * @return the registration id
     */
    public String register(String projectNumber) {
        String app = mContext.getPackageName() + ":" + projectNumber;
        // Amazon's ADM gets its id from Amazon's service; this name-based UUID gives the same id
        // for the same package and project number.
        String registrationId = "adm-" + UUID.nameUUIDFromBytes(app.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        preferences().edit().putString(REGISTRATION_ID, registrationId).commit();
        return registrationId;
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

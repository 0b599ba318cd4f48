/*
 * Registers the device with the server and reports the outcome. On the first call, authentificate
 * generates a random UUID and commits it to the private "MyDataDocument" preferences. Each call
 * then sends that UUID with the app token, screen size, language and OS string through an
 * AuthentificateUUIDApiCall run on a thread pool. Replies arrive in two inner listeners: one
 * forwards aborted calls, the other stores or removes the app id and maps each server outcome onto
 * AuthentificatorListener. Those handlers write through mPreferences, so authentificate must have
 * loaded it before any reply arrives.
 */
package com.zenratra.keosklib.serverapi.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Class responsible for authentification at the server
 * specified by the {@link AppConfig}
 */
public class Authentificator {
    /**
     * Preference key for the app id the server returns. Each successful reply writes it, or
     * removes it when the reply carries no id.
     */
    public static final String APP_ID_KEY = "appId";
    /**
     * Preference key for the device UUID. getUUID reads it, and so does
     * MessagingRegistrationApiCall when it builds its URL.
     */
    public static final String UUID_KEY = "uuidKey";

    private static final String LOG_TAG = Authentificator.class.getSimpleName();

    /**
     * Cached preferences handle. It stays null until authentificate loads it, and the reply
     * handlers dereference it without a check.
     */
    private SharedPreferences mPreferences;

    /**
     * Receives authentication outcomes. It may be null, and every callback site checks for that
     * before calling it.
     */
    private AuthentificatorListener mListener;

    private String mOs;
    private String mResolution;
    private String mLanguage;

    public Authentificator() {

    }

    /**
     * Loads the preferences only once, so a context passed on a later call is ignored.
     */
    private SharedPreferences getSharedPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    public AuthentificatorListener getListener() {
        return mListener;
    }

    public void setListener(AuthentificatorListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns the current uuid computed for the device or null if there is none yet
     */
    public static String getUUID(Context context){
        // Opens the same preferences file directly instead of using the instance cache, so it
        // works without an Authentificator having run.
        return context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString(UUID_KEY, null);
    }


    /**
     * Returns true if the app is opened for the first time
     */
    public boolean authentificate(Context context) {
        // Must run first, because the UUID lookup below and the asynchronous reply handlers both
        // use mPreferences.
        getSharedPreferences(context);

        // "%20" is a URL-encoded space, so release "10" becomes "Android%2010".
        mOs = "Android%20" + Build.VERSION.RELEASE;
        mLanguage = context.getResources().getConfiguration().locale.getLanguage();
        DisplayMetrics mMetrics = context.getResources().getDisplayMetrics();
        // Gives width by height in pixels, for example "1080x1920". Locale.US keeps the digits
        // ASCII.
        mResolution = String.format(Locale.US, "%dx%d", mMetrics.widthPixels, mMetrics.heightPixels);

        boolean firstTime = false;
        // A missing UUID marks the first launch. The new UUID is committed synchronously before
        // the request, so later launches reuse it and report false.
        String uuid = mPreferences.getString(UUID_KEY, null);
        if (uuid == null) {
            firstTime = true;
            uuid = generateUUID();
            mPreferences.edit().putString(UUID_KEY, uuid).commit();
        }

        // The request completes asynchronously. The returned flag therefore says only whether this
        // was the first launch, not whether authentication succeeded.
        authentificateUUID(AppConfig.getInstance().getAppToken(), uuid, mResolution, mLanguage, mOs);
        return firstTime;
    }




    /**
     * Attaches two listeners: the generic one receives transport-level aborts, and the specific
     * one receives the server's classified outcomes.
     */
    private void authentificateUUID(String appToken, String uuid, String resolution, String language, String os){
        AuthentificateUUIDApiCall registerUUID = new AuthentificateUUIDApiCall(appToken, uuid,  resolution,  language,  os);
        registerUUID.setListener(new GenericRegisterUUIDListener());
        registerUUID.setAuthentificateUUIDApiCallListener(new RegisterUUIDListener());
        registerUUID.executeOnThreadPool();
    }

    /**
     * Produces a random UUID in its 36-character hyphenated string form.
     */
    private String generateUUID() {
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();
        return randomUUIDString;
    }

    public interface AuthentificatorListener {
        void onAuthentified(String appId);
        void onAborted(boolean hasTimedOut, String debugMessage);
        void onAppTokenExpired(Date expires, String expiredLink, String message);
        void onAppTokenWarning(Date expires, String expiredLink, String message);
    }

    /**
     * Only aborted calls are passed on, as onAborted with the timeout flag and debug message.
     * Finished and resend notifications do nothing here.
     */
    private class GenericRegisterUUIDListener implements AbstractGenericAPICall.GenericApiCallListener<AuthentificateUUIDApiCall.UUIDResponse>{
        @Override
        public void onCallFinished(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {

        }

        @Override
        public void onCallAborted(String urlString, boolean hasTimedOut, int statusCode, String debugMessage) {
            if (mListener != null){
                mListener.onAborted(hasTimedOut, debugMessage);
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {

        }
    }

    /**
     * Turns each server outcome into preference updates and AuthentificatorListener calls.
     */
    private class RegisterUUIDListener implements AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener{
        @Override
        public void onSuccess(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {
            // A null or empty key removes any stored app id so an old one is not kept. The
            // listener still receives the raw value, which may be null.
            String appID = debugMessage.getKey();
            if (appID != null && !"".equals(appID)){
                mPreferences.edit().putString(Authentificator.APP_ID_KEY, appID).commit();
            } else {
                mPreferences.edit().remove(Authentificator.APP_ID_KEY).commit();
            }
            if (mListener != null){
                mListener.onAuthentified(appID);
            }
        }

        @Override
        public void onSuccessWithExpirationWarning(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {
            // The warning date is expected as year-month-day. If parsing fails, onAborted is
            // reported, but the app id is still stored below and onAuthentified still follows, so
            // the listener can receive both.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(debugMessage.getWarning_date());
                if (mListener != null) {
                    mListener.onAppTokenWarning(date, debugMessage.getWarning_link(), debugMessage.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null){
                    mListener.onAborted(false, "AppID Warning: Expiration date could not be parsed");
                }
            }

            String appID = debugMessage.getKey();
            if (appID != null && !"".equals(appID)){
                mPreferences.edit().putString(Authentificator.APP_ID_KEY, appID).commit();
            } else {
                mPreferences.edit().remove(Authentificator.APP_ID_KEY).commit();
            }
            if (mListener != null){
                mListener.onAuthentified(appID);
            }
        }

        @Override
        public void onNotValidated(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {
            // A validation failure, an invalid token and a general error are all handled the same
            // way: the server's error text is logged and passed to onAborted with hasTimedOut
            // false.
            String errorMessage = debugMessage.getError();
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null){
                mListener.onAborted(false, errorMessage);
            }
        }

        @Override
        public void onAppTokenInvalid(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {
            String errorMessage = debugMessage.getError();
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null){
                mListener.onAborted(false, errorMessage);
            }
        }

        @Override
        public void onAppTokenExpired(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {
            // Unlike the warning case, an expired token stores no app id and never calls
            // onAuthentified. The listener gets either onAppTokenExpired or, if the date cannot be
            // parsed, onAborted.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(debugMessage.getExpire_date());
                if (mListener != null) {
                    mListener.onAppTokenExpired(date, debugMessage.getExpired_link(), debugMessage.getMessage());
                }
            } catch (ParseException e) {
                e.printStackTrace();
                if (mListener != null){
                    mListener.onAborted(false, "AppToken Expired: Expiration date could not be parsed");
                }
            }
        }

        @Override
        public void onError(String urlString, AuthentificateUUIDApiCall.UUIDResponse debugMessage, int statusCode) {
            String errorMessage = debugMessage.getError();
            Log.e(LOG_TAG, "Error: " + errorMessage);
            if (mListener != null){
                mListener.onAborted(false, errorMessage);
            }
        }
    }
}

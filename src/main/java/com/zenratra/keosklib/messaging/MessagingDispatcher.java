/*
 * Routes push messaging work to the handler that matches the device market type from AppConfig: a
 * GoogleMessagingHandler for GOOGLE, an AmazonMessagingHandler for AMAZON, and nothing for any
 * other value. Each call builds a new handler from the given context and hands it one task, so no
 * handler is kept between calls.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;

import com.zenratra.keosklib.messaging.amazon.AmazonMessagingHandler;
import com.zenratra.keosklib.messaging.google.GoogleMessagingHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;

import java.util.List;

/**
 * This class executes operations (get pushConfig) depending on current device market
 */
public class MessagingDispatcher {

    public static void startRegisterToCloudMessaging(Context context, String projectNumber) {

        // The market type is read again on each call, so the route follows whatever AppConfig
        // returns at that moment.
        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case GOOGLE:
                GoogleMessagingHandler googleMessagingHandler = new GoogleMessagingHandler(context);

                // The project number goes unchanged to the handler's own registration.
                googleMessagingHandler.registerAppToCloudMessaging(projectNumber);
                break;
            case AMAZON:
                try {
                    // only register if the ADM classes are available
                    Class.forName("com.amazon.device.messaging.ADM");

                    AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);

                    amazonMessagingHandler.registerAppToCloudMessaging(projectNumber);
                }
                catch (ClassNotFoundException e) {
                    Log.d("", "ADM is not available on this device");
                }
                break;
            default:
                // do nothing
                break;
        }
    }


    public static void postNotification(Context context, String msg, String notificationTitle, String magExternalId, int page) {

        switch (AppConfig.getInstance().getDeviceMarketType()) {
            case GOOGLE:
                GoogleMessagingHandler googleHandler = new GoogleMessagingHandler(context);
                // Every notification is posted with the fixed NOTIFICATION_ID of
                // AbstractMessagingHandler, so a new one replaces one still shown.
                googleHandler.postNotification(msg, notificationTitle, magExternalId, page);

                break;
            case AMAZON:
                AmazonMessagingHandler amazonHandler = new AmazonMessagingHandler(context);
                amazonHandler.postNotification(msg, notificationTitle, magExternalId, page);
                break;
            default:
                // do nothing
                break;
        }

    }

    /**
     * retrieves the push settings from the server (which magazine is allowed to receive push notifications, ...)
     */
    public static void getPushConfig(Context context, AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>> listener)
    {
        switch (AppConfig.getInstance().getDeviceMarketType()) {

            case GOOGLE:
                GoogleMessagingHandler googleMessagingHandler = new GoogleMessagingHandler(context);
                // The handler starts the server call on a thread pool and returns at once; results
                // arrive later through the listener.
                googleMessagingHandler.getConfigFromServer(listener);
                break;
            case AMAZON:
                AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);
                amazonMessagingHandler.getConfigFromServer(listener);
                break;
            // For any other market type no call is made and the listener is never called back.
            default:
                // do nothing
                break;
        }
    }

    /**
     * sends the pushConfigItem list back to server
     */
    public static void setPushConfig(Context context, List<PushConfigApiCall.PushConfigSetting> jsonObjectsToSet)
    {
        switch (AppConfig.getInstance().getDeviceMarketType()) {

            case GOOGLE:
                GoogleMessagingHandler googleMessagingHandler = new GoogleMessagingHandler(context);
                // setConfigToServer returns without a server call when the list is null or empty;
                // a failed save shows a toast.
                googleMessagingHandler.setConfigToServer(jsonObjectsToSet);
                break;
            case AMAZON:
                AmazonMessagingHandler amazonMessagingHandler = new AmazonMessagingHandler(context);
                amazonMessagingHandler.setConfigToServer(jsonObjectsToSet);
                break;
            default:
                // do nothing
                break;
        }

    }

}

package com.zenratra.keosklib.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.MessagingRegistrationApiCall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * This is the super class for all phone model specific messageing handlers
 * Messaging handlers have to register to the specific push service.
 * The registration token is sent to the server.
 * Following tasks are performed here:
 *  - read and write the push settings on the server
 *  - display the notification to the OS's notification center
 *
 */
public abstract class AbstractMessagingHandler
{
	private static final String LOG_TAG = AbstractMessagingHandler.class.getSimpleName();
	
    protected Context mContext;

	/**
	 * Constructor
	 */
	public AbstractMessagingHandler(Context context)
	{
		mContext = context;
	}

    /**
     * returns the registration token depending from the push serice of the phone model
     */
    public abstract String getRegistrationId();
    
	/**
	 * register the app on the CloudMessaging service of the phone model
	 */
	public abstract void registerAppToCloudMessaging(String projectNumber);

	/**
	 * Sends the registration ID together with the language and the time zone
	 * to the server via the generic api call.
	 */
	public void sendRegistrationIdToBackend(String registrationId)
	{
		//get necessary data for transmitting the registration id
		TimeZone timezone = Calendar.getInstance().getTimeZone();
		// Language code of the current locale, such as "en". Below it, the time zone ID, such as
		// "Europe/Paris".
		String lang = mContext.getResources().getConfiguration().locale.getLanguage();
		String timeZone = timezone.getID();
		
		MessagingRegistrationApiCall apiCall = new MessagingRegistrationApiCall(mContext, getRegistrationId(), lang, timeZone);
		// Aborts and resend requests are ignored, so a failed registration is not retried from
		// here.
		apiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<Void>()
		{
			@Override
			public void onCallNeedsToBeSentAgain(String urlString)
			{
				// do nothing
			}
			
			@Override
			public void onCallFinished(String urlString, Void result, int statusCode)
			{
				Log.i(LOG_TAG, "The registration id was succesfuly sent to the server");
			}
			
			@Override
			public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage)
			{
				// do nothing
			}
		});
		
		//execute the api call
		apiCall.executeOnThreadPool();
	}

	/**
	 * retrieves the push settings from the server (which magazine is allowed to receive push notifications, ...)
	 */
	public void getConfigFromServer(AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>> listener)
	{
		PushConfigApiCall pPushConfigApiCall = new PushConfigApiCall(mContext);
		pPushConfigApiCall.setListener(listener);
		pPushConfigApiCall.executeOnThreadPool();
	}
	
	/**
	 * sends the pushConfigItem list back to server
	 */
	public void setConfigToServer(List<PushConfigApiCall.PushConfigSetting> jsonObjectsToSet)
	{
		// A null or empty list sends nothing, and no error toast is shown.
		if((jsonObjectsToSet == null) || (jsonObjectsToSet.size() == 0))
		{
			return;
		}
		
		PushConfigApiCall pPushConfigApiCall = new PushConfigApiCall(mContext, jsonObjectsToSet);
		pPushConfigApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>>()
		{
			@Override
			public void onCallNeedsToBeSentAgain(String urlString)
			{
				// do nothing
			}
			
			@Override
			public void onCallFinished(String urlString, List<PushConfigApiCall.PushConfigResponse> result, int statusCode)
			{
				//do nothing, we don't need the result
			}
			
			// Runs when the call fails, and shows a short toast through mContext.
			@Override
			public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage)
			{
				// inform the user that the settings could not be saved
				Toast.makeText(mContext, mContext.getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
			}
		});
		
		pPushConfigApiCall.executeOnThreadPool();
	}
	
    private NotificationCompat.Builder mBuilder;
    /**
     * A fixed ID, so every posted notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    
	/**
	 * post the notification to the notification center
	 */
	@SuppressWarnings("deprecation")
	public void postNotification(String msg, String notificationTitle, String magExternalId, int pageNumber)
	{
		//get notification manager
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		//deeplink to the magazine page
		String intentText = null;
		
		if(magExternalId != null)
		{
			// For example, magExternalId "123" and pageNumber 5 give
			// "<deeplink_name>://?mag_ext_id=123&page=5". The ID is inserted without URL encoding.
			intentText = mContext.getString(R.string.deeplink_name) + "://?mag_ext_id=" + magExternalId + "&page=" + pageNumber;
		}
		
		Intent notificationIntent = new Intent(mContext, CoverManagerStartup.class);
		
		if(intentText != null)
		{
			notificationIntent.setData(Uri.parse(intentText));
		}
		
		// Add the flags
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With CLEAR_TOP and SINGLE_TOP, an existing CoverManagerStartup on top of the task gets
		// the intent through onNewIntent instead of being recreated.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction(Intent.ACTION_VIEW);
		
		// the notification only opens something if there is a deeplink
		PendingIntent contentIntent = null;
		// Without a deeplink, contentIntent stays null, so tapping the notification opens nothing;
		// auto-cancel still removes it.
		if(intentText != null) {
			contentIntent =
					PendingIntent.getActivity(
							mContext,
							0,
							notificationIntent,
							20
					);
		}
		
		// Build notification
        mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notificationTitle)
                .setContentText(msg)
		        .setContentIntent(contentIntent)
                .setAutoCancel(true);
        
        // Same system service as fetched above; notify with NOTIFICATION_ID 1 replaces any
        // notification already shown under that ID.
        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.getNotification());
	}
}

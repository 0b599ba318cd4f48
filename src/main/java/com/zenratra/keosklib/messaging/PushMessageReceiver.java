/*
 * Unpacks an incoming push intent into title, text, magazine external id and page, logs the title
 * and text, and hands all four to MessagingDispatcher.postNotification. A missing string extra
 * arrives as null and is passed on as null.
 */
package com.zenratra.keosklib.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Log;

/**
 * Receives an incoming push message from the push system and shows it as a notification through
 * MessagingDispatcher. The message's extras hold the title, the text and, for a deep link, the
 * magazine's external id and the page.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = PushMessageReceiver.class.getSimpleName();

    /**
     * The extra keys read from the incoming push intent; they are public so other classes can use
     * the same names.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MAG_EXT_ID = "mag_ext_id";
    public static final String EXTRA_PAGE = "page";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        String magExternalId = intent.getStringExtra(EXTRA_MAG_EXT_ID);
        // push payloads carry text only; a missing or non-numeric page gives 0, like a missing int extra
        String page = intent.getStringExtra(EXTRA_PAGE);
        // Only a string that Util.isInteger accepts is parsed.
        int pageNumber = Util.isInteger(page) ? Integer.parseInt(page) : 0;

        Log.i(LOG_TAG, "push message received: " + title + "; " + message);
        // Note the argument order: the message comes before the title.
        MessagingDispatcher.postNotification(context, message, title, magExternalId, pageNumber);
    }
}

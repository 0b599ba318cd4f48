/*
 * Watches Internet connectivity for an activity and turns connectivity broadcasts into lost and
 * re-established callbacks for subclasses. onCreate builds and registers a ConnectionMonitor
 * receiver, and onDestroy unregisters it. The mConnectionLost flag makes the receiver act once per
 * transition. On loss it records a tracking event and calls onConnectionLost. On a reconnect
 * confirmed by Util.checkForInternetConnection it sends offline statistics, calls
 * onConnectionEstablished and starts a new authentication, whose AuthentificationListener forwards
 * each outcome to an abstract hook and shows a dialog.
 */
package com.zenratra.keosklib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

import java.util.Date;
import java.util.Locale;

/**
 * Abstract Activity which provides methods to determine connection loss and
 * re-establishment of Internet thus encapsulating the corresponding logic
 * for the other activities using these being derived from this one
 */
public abstract class AbstractConnectionMonitoringActivity extends ActionBarActivity {

    private static final String LOG_TAG = AbstractConnectionMonitoringActivity.class.getSimpleName();

    /**
     * Must be created before startMonitoringConnection registers it, and the same instance is
     * handed to unregisterReceiver in onDestroy.
     */
    private ConnectionMonitor mConnectionReceiver;

    /**
     * True from the first loss broadcast until a reconnect is confirmed. Repeated broadcasts in
     * the same state therefore trigger no callbacks.
     */
    private boolean mConnectionLost;

    /**
     * Starts false and is only overwritten by the return value of authentificate after a
     * reconnect. The authentication listener reads it to decide whether to call restorePurchases.
     */
    private boolean mIsFirstLaunch = false;

    /**
     * {@inheritDoc}
     *
     * @see ActionBarActivity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the receiver here, before the register call below, means registerReceiver never
        // gets a null receiver.
        this.mConnectionReceiver = new ConnectionMonitor();
        // Treating the start state as connected means a broadcast that reports connectivity does
        // nothing until a loss has been seen first.
        this.mConnectionLost = false;
        startMonitoringConnection();
    }

    /**
     * Removes receiver for connectivity changes
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        stopMonitoringConnection();
    }

    /**
     * Registers connection receiver
     */
    private synchronized void startMonitoringConnection() {
        Log.i(LOG_TAG, "start monitoring connection");
        // Only CONNECTIVITY_ACTION broadcasts reach ConnectionMonitor, which checks the action
        // again before acting.
        IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, aFilter);
    }

    /**
     * Unregisters connection receiver
     */
    private synchronized void stopMonitoringConnection() {
        Log.i(LOG_TAG, "stop monitoring connection");
        unregisterReceiver(mConnectionReceiver);
    }

    /**
     * Creates and shows an Alert Dialog with the specified properties
     *
     * @param pTitle    title of the dialog
     * @param pMessage  dialog message
     * @param pBtnText  button text
     * @param pOCL      On-Click listener for button
     * @param pOCanL    On-Cancel listener for button
     */
    private void createAndShowAlertDialog(String pTitle, String pMessage,
                                          String pBtnText,
                                          DialogInterface.OnClickListener pOCL,
                                          DialogInterface.OnCancelListener pOCanL) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setTitle(pTitle);
        alertDialogBuilder.setMessage(pMessage);
        alertDialogBuilder.setPositiveButton(pBtnText, pOCL);
        alertDialogBuilder.setOnCancelListener(pOCanL);

        // Skips the dialog when the activity is already finishing. Otherwise no dialog is shown
        // and the listeners are never called.
        if (!isFinishing() ) {
            alertDialogBuilder.show();
        }

    }

    /**
     * Called at most once per loss, from ConnectionMonitor, after the tracking event has been
     * sent.
     */
    protected abstract void onConnectionLost ();

    /**
     * Called once per confirmed reconnect, after offline statistics are sent and before the new
     * authentication starts.
     */
    protected abstract void onConnectionEstablished ();

    /**
     * Called last in onAuthentified, after user DB setup and the payment user ID request, even if
     * the DB setup failed.
     */
    protected abstract void onAuthentificationSucceeded ();

    /**
     * Called before the error dialog whose button or cancel finishes the activity, so
     * implementations run while the activity is still alive.
     */
    protected abstract void onAuthentificationAborted (
            boolean pIsCancelled, String pErrorMessage
    );

    /**
     * Called before the warning dialog whose exit button or cancel finishes the activity.
     */
    protected abstract void onAuthentificationAppTokenExpired (
            Date pOfflineTill, String pOfflineLink, String pMessage
    );

    /**
     * Called before an informational dialog that has no listeners, so the activity keeps running
     * after it is dismissed.
     */
    protected abstract void onAuthentificationSucceededWithAppTokenWarning (
            Date pOfflineFrom, String pOfflineLink, String pMessage
    );

    /**
     * Authentification Listener
     */
    private class AuthentificationListener implements Authentificator.AuthentificatorListener {

        /**
         * Per-user setup runs here in order: user database for the app ID, then a payment user ID
         * lookup, then the subclass hook.
         */
        @Override
        public void onAuthentified (String pAppID) {
            Log.i(LOG_TAG, "authentification succeeded");

            // A null app ID skips the user DB setup, but the payment steps and the success hook
            // still run.
            if (pAppID != null) {
                // initialize user DB for the given app ID
                DatabaseFacade.DatabaseResponse dbResp = new DatabaseFacade.DatabaseResponse();
                DatabaseFacade.initUser(dbResp, AbstractConnectionMonitoringActivity.this, pAppID);

                // A failed DB init is only logged; authentication is still reported as a success.
                if (dbResp.status != DatabaseFacade.Status.SUCCESS) {
                    Log.e(LOG_TAG, dbResp.message);
                }
            }

            // One-shot receiver that unregisters itself on either outcome. On success it also
            // restores purchases when mIsFirstLaunch is true.
            PaymentBroadcastReceiver paymentBroadcastReceiver = new PaymentBroadcastReceiver() {
                @Override
                protected void onPaymentSystemUserIDRetrievalFinished(String pPaymentSystemUserID) {
                    if (mIsFirstLaunch) {
                        PaymentDispatcher.restorePurchases(AbstractConnectionMonitoringActivity.this);
                    }
                    PaymentDispatcher.unregisterBroadcastReceiver(AbstractConnectionMonitoringActivity.this, this);
                }

                @Override
                protected void onPaymentSystemUserIDRetrievalFailed(String pErrorMessage) {
                    PaymentDispatcher.unregisterBroadcastReceiver(AbstractConnectionMonitoringActivity.this, this);
                }
            };
            // Registered before the ID is requested so the result broadcast has a receiver in
            // place when it arrives.
            PaymentDispatcher.registerBroadcastReceiver(AbstractConnectionMonitoringActivity.this, paymentBroadcastReceiver);
            PaymentDispatcher.getPaymentSystemUserID(AbstractConnectionMonitoringActivity.this);

            // Restores purchases right away on a first launch, independent of the payment user ID
            // lookup result.
            if (mIsFirstLaunch) {
                PaymentDispatcher.restorePurchases(AbstractConnectionMonitoringActivity.this);
            }

            // authentification succeeded, callback to derived class
            onAuthentificationSucceeded();
        }

        /**
         * Order matters here. The subclass hook runs first, then a dialog whose button and cancel
         * both close the activity.
         */
        @Override
        public void onAborted(boolean pIsCancelled, String pErrorMessage) {
            Log.i(LOG_TAG, String.format(Locale.US,
                    "authentification failed: cancelled: %s; error: %s;",
                    String.valueOf(pIsCancelled), pErrorMessage));

            // callback to derived Activity
            onAuthentificationAborted(pIsCancelled, pErrorMessage);

            // show error message
            createAndShowAlertDialog(
                    getString(R.string.error),
                    pErrorMessage + "\n\n"
                            + getString(R.string.close_app),
                    getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pDialog, int pWhich) {
                            // Dismissing via the button ends the activity, because authentication
                            // failed.
                            AbstractConnectionMonitoringActivity.this.finish();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back key, also ends the activity,
                            // so no path leaves it open after a failed authentication.
                            AbstractConnectionMonitoringActivity.this.finish();
                        }
                    }
            );
        }

        /**
         * Token expiry is handled like an abort: the subclass hook runs, then a dialog offers only
         * an exit.
         */
        @Override
        public void onAppTokenExpired(Date pOfflineTill, String pOfflineLink, String pMessage) {
            Log.i(LOG_TAG, String.format(Locale.US, "authentification failed due to expiration: date: %s; link: %s; message: %s;",
                    pOfflineTill.toString(), pOfflineLink, pMessage));

            // callback to derived Activity
            onAuthentificationAppTokenExpired(pOfflineTill, pOfflineLink, pMessage);

            // show message
            createAndShowAlertDialog(
                    getString(R.string.warning), pMessage,
                    getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The exit button finishes the activity.
                            AbstractConnectionMonitoringActivity.this.finish();
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel finishes the activity too, so both ways out of the dialog
                            // close it.
                            AbstractConnectionMonitoringActivity.this.finish();
                        }
                    });
        }

        /**
         * Authentication succeeded with a warning. The dialog gets null listeners, so closing it
         * just dismisses it and the activity stays open.
         */
        @Override
        public void onAppTokenWarning(Date pOfflineFrom, String pOfflineLink, String pMessage) {
            Log.i(LOG_TAG, String.format(Locale.US,
                    "authentification succeeded " +
                            "with expiration warning: date: %s; link: %s; message: %s;",
                    pOfflineFrom.toString(), pOfflineLink, pMessage));

            // callback to derived Activity
            onAuthentificationSucceededWithAppTokenWarning(pOfflineFrom, pOfflineLink, pMessage);

            // show message
            createAndShowAlertDialog(
                    getString(R.string.warning),
                    pMessage,
                    getString(R.string.close),
                    null,
                    null);
        }
    }

    /**
     * Receiver class which captures connection state changes and
     * triggers the corresponding callbacks
     */
    private class ConnectionMonitor extends BroadcastReceiver {

        /**
         * Runs for each connectivity broadcast and uses mConnectionLost so that only state changes
         * cause work.
         */
        @Override
        public void onReceive(Context pContext, Intent pIntent) {

            // broadcast from connection manager
            if (pIntent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // connection state changed
                boolean noConnectivity = pIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // A missing EXTRA_NO_CONNECTIVITY reads as false, so such a broadcast goes to the
                // reconnect check, and there only an actual Internet check can fire the reconnect
                // path. Example: loss sets the flag to true; a later broadcast without the extra
                // and a passing check resets it to false and runs the reconnect steps once.
                if (noConnectivity) {
                    // connection lost
                    if (!mConnectionLost) {
                        // act once upon lost connection and until re-established
                        mConnectionLost = true;

                        // log
                        Log.i(LOG_TAG, "connection lost");

                        // tracking
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_CONNECTIVITY, null, 0L);

                        // callback to derived class
                        onConnectionLost();
                    }
                } else {
                    // check whether the connection has actually been established
                    if (Util.checkForInternetConnection()) {
                        // connection established
                        if (mConnectionLost) {
                            // act once upon re-established connection
                            mConnectionLost = false;

                            // log
                            Log.i(LOG_TAG, "connection reestablished");

                            // send offline statistics
                            Statistics.getInstance().sendOfflineTracking(AbstractConnectionMonitoringActivity.this);

                            // callback to derived class
                            onConnectionEstablished();

                            // start up authentification as upon application launch
                            Authentificator lAuthentificator = new Authentificator();
                            // A fresh Authentificator and listener are built for each reconnect,
                            // so no state carries over from an earlier attempt.
                            lAuthentificator.setListener(new AuthentificationListener());
                            // The return value from authentificate becomes mIsFirstLaunch, which
                            // the listener later reads to decide on restoring purchases.
                            mIsFirstLaunch = lAuthentificator.authentificate(AbstractConnectionMonitoringActivity.this);
                            Log.i(LOG_TAG, "on connection reestablished: authentificator started");

                        }
                    }
                }

            }

        }

    }

}

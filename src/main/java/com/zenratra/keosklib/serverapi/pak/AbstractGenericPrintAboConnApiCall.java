/*
 * Shares the answer handling of the print subscription connection calls; subclasses set the URL
 * and the parameters. onResponseReceived aborts through the generic listener when there was no
 * answer. Otherwise it extracts the server's error message, calls exactly one
 * PrintAboConnectionResponseListener method chosen by the status code, and then reports
 * onCallFinished to the generic listener. Both listeners are optional and independent of each
 * other.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the calls that connect a print subscription code (PAK) to this device. The subclass
 * names the URL and the parameters; this class tells the server's answer to the
 * PrintAboConnectionResponseListener: 2xx success, 400 operation failed, 403 code invalid for the
 * magazine, 404 resource not found, 409 code already assigned (the answer's "reassign_allowed" says
 * whether it may be moved), 5xx try again later, any other status operation failed. Each answer
 * then reaches the generic listener's onCallFinished; no answer at all (no server) aborts the call.
 */
public abstract class AbstractGenericPrintAboConnApiCall extends AbstractGenericAPICall<Void> {

    private static final int OPERATION_FAILED = 400;
    private static final int CODE_INVALID_FOR_MAGAZINE = 403;
    private static final int RESOURCE_NOT_FOUND = 404;
    private static final int CODE_ALREADY_ASSIGNED = 409;
    private static final int TRY_AGAIN_LATER = 500;

    private PrintAboConnectionResponseListener mPrintAboConnResponseListener;

    public AbstractGenericPrintAboConnApiCall(Context context) {
        super(context);
    }

    /**
     * A connected code unlocks issues that reach the device through the payment provider's
     * synchronisation, so print subscriptions are offered only where the app has a payment
     * provider (not ALL_FREE).
     */
    public static boolean isPrintAboEnabled() {
        return AppConfig.getInstance().getPaymentProvider() != Constants.PaymentProvider.ALL_FREE;
    }

    public void setPrintAboConnResponseListener(PrintAboConnectionResponseListener listener) {
        mPrintAboConnResponseListener = listener;
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String serverResponse, int statusCode) {
        // an unreachable server leaves the status code 0
        if (serverResponse == null || statusCode == 0) {
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, "The server could not be reached");
            }
            return;
        }

        if (mPrintAboConnResponseListener != null) {
            // Where parseErrorJson finds no message, the fallback names the status, for example
            // status 409.
            String errorMessage = Util.parseErrorJson(serverResponse);
            if (errorMessage == null) {
                errorMessage = "The print subscription could not be connected (status " + statusCode + ")";
            }
            // Every status below 300 is success, including 1xx as well as 2xx.
            if (statusCode < 300) {
                mPrintAboConnResponseListener.onSuccess();
            } else if (statusCode == OPERATION_FAILED) {
                mPrintAboConnResponseListener.onOperationFailed(errorMessage);
            } else if (statusCode == CODE_INVALID_FOR_MAGAZINE) {
                mPrintAboConnResponseListener.onCodeInvalidForMagazine(errorMessage);
            } else if (statusCode == RESOURCE_NOT_FOUND) {
                mPrintAboConnResponseListener.onResourceNotFound(errorMessage);
            } else if (statusCode == CODE_ALREADY_ASSIGNED) {
                // Only the 409 branch reads the body a second time, to get the reassign flag.
                mPrintAboConnResponseListener.onCodeAlreadyAssigned(errorMessage, isReassignAllowed(serverResponse));
            } else if (statusCode >= TRY_AGAIN_LATER) {
                mPrintAboConnResponseListener.onTryAgainLater(errorMessage);
            } else {
                // Remaining codes such as 300 to 399, 401 or 405 fall back to the operation failed
                // callback.
                mPrintAboConnResponseListener.onOperationFailed(errorMessage);
            }
        }

        // Reached for every answered call, failed statuses included, so onCallFinished does not
        // mean success; no parsed result is passed.
        if (getGenericListener() != null) {
            getGenericListener().onCallFinished(getUrlString(), null, statusCode);
        }
    }

    /**
     * Returns false where the body is not a JSON object or lacks a boolean reassign_allowed, so a
     * malformed 409 answer never offers a reassignment.
     */
    private static boolean isReassignAllowed(String serverResponse) {
        try {
            return new JSONObject(serverResponse).optBoolean("reassign_allowed", false);
        } catch (JSONException e) {
            return false;
        }
    }
}

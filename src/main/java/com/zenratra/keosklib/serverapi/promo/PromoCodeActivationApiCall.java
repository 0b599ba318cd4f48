/*
 * Sends one promo code activation and sorts the server's status into the callbacks of a
 * PromoCodeResponseListener. The constructor builds the URL from the app token, the stored device
 * id and the encoded magazine id, and puts the code into the PUT parameters.
 * setPromoCodeResponseListener must be called before the answer arrives, because
 * onResponseReceived does nothing without it. The status checks run in a fixed order, so the
 * open-ended ranges only see the codes that the exact matches did not take.
 */
package com.zenratra.keosklib.serverapi.promo;

import android.content.Context;
import android.net.Uri;

import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.AppConfig;

import java.util.Locale;

/**
 * Activates a promo code, with its optional parameter, on this device for the group of a magazine.
 * Scheme: PUT {HOST}/clientapi/v1/promo/app/{apptoken}/udid/{udid}/magazines/{magazine_external_id}
 * with the form parameters code and code_param (only where given).
 *
 * The answer decides the callback of the PromoCodeResponseListener: 2xx success, 403 code invalid
 * for the magazine, 409 the code's readers are all used, 5xx try again later; any other status,
 * or no answer at all, aborts the call with the server's error message. Each answer then reaches
 * onCallFinished.
 */
public class PromoCodeActivationApiCall extends AbstractGenericAPICall<Void> {

    private static final String CODE = "code";
    private static final String CODE_PARAM = "code_param";

    private static final int CODE_INVALID_FOR_MAGAZINE = 403;
    private static final int MAX_READERS_REACHED = 409;
    private static final int TRY_AGAIN_LATER = 500;

    private PromoCodeResponseListener mPromoCodeResponseListener;

    /**
     * @param externalMagazineId the external id of the magazine that the code is for
     * @param promoCode          the promo code
     * @param optionalParam      the code's parameter, or null
     */
    public PromoCodeActivationApiCall(Context context, String externalMagazineId, String promoCode, String optionalParam) {
        super(context);
        // The token and the uuid are inserted without encoding; only the magazine id is passed
        // through Uri.encode.
        String appToken = AppConfig.getInstance().getAppToken();
        // the device uuid that the authentification stored ("null" where it has not run yet)
        String uuid = Authentificator.getUUID(context);

        setUrlString(String.format(Locale.US,
                Util.getServerUrlBase() + "/clientapi/v1/promo/app/%s/udid/%s/magazines/%s",
                appToken, uuid, Uri.encode(externalMagazineId)));

        getPutParameters().put(CODE, promoCode);
        // A null parameter is left out entirely rather than sent as an empty value.
        if (optionalParam != null) {
            getPutParameters().put(CODE_PARAM, optionalParam);
        }
    }

    /**
     * The listener gets both the promo code outcomes and the generic ones (finished, aborted).
     */
    public void setPromoCodeResponseListener(PromoCodeResponseListener listener) {
        mPromoCodeResponseListener = listener;
        // The same object is also registered as the base class's generic listener, so base-class
        // callbacks reach it as well.
        setListener(listener);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String serverResponse, int statusCode) {
        // Without a listener the answer is dropped; nothing else uses the result.
        if (mPromoCodeResponseListener == null) {
            return;
        }
        // an unreachable server leaves the status code 0
        if (serverResponse == null || statusCode == 0) {
            mPromoCodeResponseListener.onCallAborted(getUrlString(), false, statusCode, "The server could not be reached");
            return;
        }

        // The message is parsed for every status, including success, where it goes unused.
        String errorMessage = Util.parseErrorJson(serverResponse);
        if (errorMessage == null) {
            errorMessage = "The promo code could not be activated (status " + statusCode + ")";
        }
        // Anything below 300 counts as success, 1xx included. For example, 502 falls through 403
        // and 409 to try again later, while 404 reaches the final else and aborts.
        if (statusCode < 300) {
            mPromoCodeResponseListener.onSuccess();
        } else if (statusCode == CODE_INVALID_FOR_MAGAZINE) {
            mPromoCodeResponseListener.onCodeInvalidForMagazine(errorMessage);
        } else if (statusCode == MAX_READERS_REACHED) {
            mPromoCodeResponseListener.onMaxReadersReached(errorMessage);
        } else if (statusCode >= TRY_AGAIN_LATER) {
            mPromoCodeResponseListener.onTryAgainLater(errorMessage);
        } else {
            mPromoCodeResponseListener.onCallAborted(getUrlString(), false, statusCode, errorMessage);
            // Returning here means an aborted call never also gets onCallFinished.
            return;
        }
        // Every outcome that was sorted, the refusals included, ends with onCallFinished with no
        // data.
        mPromoCodeResponseListener.onCallFinished(getUrlString(), null, statusCode);
    }
}

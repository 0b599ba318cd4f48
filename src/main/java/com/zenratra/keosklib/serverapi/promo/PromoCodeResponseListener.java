package com.zenratra.keosklib.serverapi.promo;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;

/**
 * Informs about the outcome of a promo code activation that the server answered; the generic
 * callbacks tell of the end of the call and of a call that got no answer or was refused as it
 * stands.
 */
public interface PromoCodeResponseListener extends GenericApiCallListener<Void> {

    /** The code is activated: the magazine is unlocked for this device. */
    void onSuccess();

    /** The server cannot activate codes at the moment. */
    void onTryAgainLater(String errorMessage);

    /** The code (or its parameter) is unknown, or belongs to another magazine. */
    void onCodeInvalidForMagazine(String errorMessage);

    /** The code has been activated on as many devices as it allows. */
    void onMaxReadersReached(String errorMessage);
}

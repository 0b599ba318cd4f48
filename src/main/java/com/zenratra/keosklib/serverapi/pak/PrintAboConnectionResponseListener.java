package com.zenratra.keosklib.serverapi.pak;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;

/**
 * Informs about the outcome of a print subscription connection (PAK) that the server answered;
 * the generic callbacks tell of the end of the call and of a call that got no answer.
 */
public interface PrintAboConnectionResponseListener extends GenericApiCallListener<Void> {

    /** The code is connected: the magazine is unlocked for this device. */
    void onSuccess();

    /** The request was refused as it stands (such as a missing code). */
    void onOperationFailed(String errorMessage);

    /** The magazine is not known to the server. */
    void onResourceNotFound(String errorMessage);

    /** The server cannot connect codes at the moment. */
    void onTryAgainLater(String errorMessage);

    /** The code (or its parameter) is unknown, or belongs to another magazine. */
    void onCodeInvalidForMagazine(String errorMessage);

    /**
     * The code is connected to another device.
     *
     * @param codeReassignAllowed true where the code may be moved to this device (send it again
     *                            with reassign)
     */
    void onCodeAlreadyAssigned(String errorMessage, boolean codeReassignAllowed);
}

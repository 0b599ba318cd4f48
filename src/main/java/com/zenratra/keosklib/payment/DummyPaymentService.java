/*
 * Answers every store request without a store: each query returns a negative or empty result, and
 * a purchase is reported as failed at once through finishPurchase. Callers of the dispatcher
 * therefore still get an answer for each request.
 */
package com.zenratra.keosklib.payment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The payment service of the provider NONE: there is no store, so billing is not supported,
 * there is no user id, and every request that needs a store fails; no purchase passes.
 */
public class DummyPaymentService extends AbstractPaymentService {

    public DummyPaymentService() {
        super(DummyPaymentService.class.getSimpleName());
    }

    @Override
    protected boolean isBillingSupported() {
        return false;
    }

    @Override
    protected String getPaymentSystemUserID() {
        return null;
    }

    @Override
    protected Map<String, String> getPrices(List<String> productIDs) {
        return Collections.emptyMap();
    }

    @Override
    protected void startPurchase(String magazineID, String productID, Constants.PurchaseType purchaseType) {
        // The other services pass null here on success; a non-null message reports the purchase as
        // failed.
        finishPurchase(magazineID, "no payment system");
    }

    @Override
    protected List<String> getPurchasedMagazineIDs() {
        return Collections.emptyList();
    }
}

/*
 * Maps the abstract service's store calls onto IapHelper, fetched on each call with this service
 * as context. The user id and product prices come from its queries. A payment finishes at once
 * from the result code of startPayment. Owned magazines are read back from each owned product's
 * pass-through parameter, which carries the magazine id given at payment.
 */
package com.zenratra.keosklib.payment.samsung;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The payment service of the provider SAMSUNG, on Samsung's in-app purchase. The store shows its
 * payment screen itself and answers with the outcome; the magazine id goes with each purchase as
 * its pass-through parameter.
 */
public class SamsungPaymentService extends AbstractPaymentService {

    public SamsungPaymentService() {
        super(SamsungPaymentService.class.getSimpleName());
    }

    @Override
    protected boolean isBillingSupported() {
        // Always true; no device check is made.
        return true;
    }

    @Override
    protected String getPaymentSystemUserID() {
        return IapHelper.getInstance(this).getUserId();
    }

    @Override
    protected Map<String, String> getPrices(List<String> productIDs) {
        return IapHelper.getInstance(this).getProductsDetails(productIDs);
    }

    @Override
    protected void startPurchase(String magazineID, String productID, Constants.PurchaseType purchaseType) {
        final int result = IapHelper.getInstance(this).startPayment(productID, magazineID);
        // IAP_ERROR_NONE and IAP_ERROR_ALREADY_PURCHASED both end as success. Any other code ends
        // as failure, with the code in the message.
        if (result == IapHelper.IAP_ERROR_NONE || result == IapHelper.IAP_ERROR_ALREADY_PURCHASED) {
            finishPurchase(magazineID, null);
        } else {
            finishPurchase(magazineID, "payment of " + productID + " ended with " + result);
        }
    }

    @Override
    protected List<String> getPurchasedMagazineIDs() {
        final List<String> magazineIDs = new ArrayList<String>();
        for (IapHelper.OwnedProduct owned : IapHelper.getInstance(this).getOwnedList()) {
            magazineIDs.add(owned.passThroughParam);
        }
        return magazineIDs;
    }
}

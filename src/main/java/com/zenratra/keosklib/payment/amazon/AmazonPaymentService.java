/*
 * Maps the abstract service's store calls onto PurchasingService. The user id and the prices come
 * from the matching queries. A purchase finishes at once from the status that purchase returns.
 * The owned magazines are read back from the receipts' payloads, which carry the magazine id sent
 * with each purchase.
 */
package com.zenratra.keosklib.payment.amazon;

import com.amazon.device.iap.PurchasingService;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The payment service of the provider AMAZON, on Amazon's in-app purchasing. The store shows its
 * purchase screen itself and answers with the outcome; the magazine id goes with each purchase.
 */
public class AmazonPaymentService extends AbstractPaymentService {

    public AmazonPaymentService() {
        super(AmazonPaymentService.class.getSimpleName());
    }

    @Override
    protected boolean isBillingSupported() {
        // Always true: no device check is made before the store calls.
        return true;
    }

    @Override
    protected String getPaymentSystemUserID() {
        return PurchasingService.getUserId(this);
    }

    @Override
    protected Map<String, String> getPrices(List<String> productIDs) {
        return PurchasingService.getProductData(productIDs);
    }

    @Override
    protected void startPurchase(String magazineID, String productID, Constants.PurchaseType purchaseType) {
        final PurchasingService.RequestStatus status = PurchasingService.purchase(productID, magazineID);
        switch (status) {
            case SUCCESSFUL:
            // An already purchased product counts as bought, so buying it again finishes with
            // success rather than failure.
            case ALREADY_PURCHASED:
                finishPurchase(magazineID, null);
                break;
            default:
                finishPurchase(magazineID, "purchase of " + productID + ": " + status);
        }
    }

    @Override
    protected List<String> getPurchasedMagazineIDs() {
        final List<String> magazineIDs = new ArrayList<String>();
        for (PurchasingService.Receipt receipt : PurchasingService.getPurchaseUpdates()) {
            // The payload is the magazine id that was passed as the second argument of purchase.
            magazineIDs.add(receipt.payload);
        }
        return magazineIDs;
    }
}

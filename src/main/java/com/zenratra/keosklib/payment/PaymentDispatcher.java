package com.zenratra.keosklib.payment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.payment.amazon.AmazonPaymentService;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.payment.samsung.SamsungPaymentService;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;

/**
 * This class just handles the dispatching of Payment-Service-Calls
 * right to the concrete Payment Service. It's basically a collection
 * of static methods that can be called from outside without having
 * to know the concrete Payment Service and Dependencies (like Classes).
 *
 */
public class PaymentDispatcher {

    ////////////////////////////////PAYMENT DISPATCHER METHODS//////////////////////////

    /**
     * This function returns true if a payment provider is set for this app
     * as a value other than Constants.PaymentProvider.ALL_FREE. Only if it returns true
     * do the other methods of this class have an effect.
     *
     * @return True if a payment provider is defined
     */
    public static final boolean hasPaymentProvider() {
        // ALL_FREE is the only value that switches payment off. NONE still counts as a provider
        // and is routed to DummyPaymentService. The setting is read from AppConfig on every call,
        // so each method follows the current value.
        final Constants.PaymentProvider paymentProvider = AppConfig.getInstance().getPaymentProvider();
        return paymentProvider != Constants.PaymentProvider.ALL_FREE;
    }

    /**
     * This method registers a broadcast receiver for all payment response actions
     * sent by the payment services.
     *
     * @param context The current context
     * @param paymentBroadcastReceiver The broadcaste receiver of the current activity
     */
    public static final void registerBroadcastReceiver(Context context, PaymentBroadcastReceiver paymentBroadcastReceiver) {

        // Same guard as unregisterBroadcastReceiver, so both calls are skipped together while
        // payment is off.
        if(hasPaymentProvider()) {                          // payment available for this app

            // Create filter for broadcast intent
            IntentFilter intentFilter = new IntentFilter();
            // The filter must list each response action the receiver should get. An action left
            // out here is never delivered to it, even if a service broadcasts it.
            intentFilter.addAction(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());

            // Register for broadcast intent
            LocalBroadcastManager.getInstance(context).registerReceiver(paymentBroadcastReceiver, intentFilter);
        }
    }

    /**
     * This method unregisters a broadcast receiver that was registered with
     * registerBroadcastReceiver().
     *
     * @param context The current context
     * @param paymentBroadcastReceiver The broadcaste receiver of the current activity
     */
    public static final void unregisterBroadcastReceiver(Context context, PaymentBroadcastReceiver paymentBroadcastReceiver) {
        // Skipped when payment is off, because registerBroadcastReceiver never registered the
        // receiver in that case.
        if(hasPaymentProvider()) {                          // payment available for this app
            LocalBroadcastManager.getInstance(context).unregisterReceiver(paymentBroadcastReceiver);
        }
    }

    /**
     * This method sends a GET_PAYMENT_SYSTEM_USER_ID request to the corresponding
     * payment service. The response is expected as a broadcast message with the action
     * Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.
     *
     * @param context The context that should be used to send the service request.
     */
    public static final void getPaymentSystemUserID(Context context) {
        if(hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent getPaymentSystemUserIDIntent = new Intent(Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString());
            // setClass makes the intent explicit, so it reaches the service class for the
            // configured provider. The action string tells that service which operation to run.
            // Android needs an explicit intent for startService.
            getPaymentSystemUserIDIntent.setClass(context, getPaymentServiceClass());
            // startService returns at once. The answer only arrives later as a local broadcast,
            // and local broadcasts reach only receivers registered at that moment, so register the
            // receiver before calling this.
            context.startService(getPaymentSystemUserIDIntent);
        }
    }

    /**
     * This method sends a SYNCHRONIZE_PURCHASES request to the corresponding
     * payment service. The response is expected as a broadcast message with the action
     * Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.
     *
     * @param context The context that should be used to send the service request.
     */
    public static final void synchronizePurchases(Context context) {
        if (hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent synchronizePurchases = new Intent(Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString());
            synchronizePurchases.setClass(context, getPaymentServiceClass());
            context.startService(synchronizePurchases);
        }
    }

    /**
     * This method sends a CHECK_BILLING_SUPPORTED request to the corresponding
     * payment service. The response is expected as a broadcast message with the action
     * Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.
     *
     * @param context The context that should be used to send the service request.
     */
    public static final void checkBillingSupported(Context context) {
        if(hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent checkBillingSupportedIntent = new Intent(Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString());
            checkBillingSupportedIntent.setClass(context, getPaymentServiceClass());
            context.startService(checkBillingSupportedIntent);
        }
    }

    /**
     * This method sends a GET_PRODUCT_INFO request to the corresponding
     * payment service. The response is expected as a broadcast message with the action
     * Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.
     *
     * @param context The context that should be used to send the service request.
     * @param productQueriesList A list containing Product Query objects for which the
     *              corresponding Product Info should be retrieved.
     */
    public static final void getProductInformation(Context context, ArrayList<AbstractPaymentService.ProductInfoQuery> productQueriesList) {
        if(hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent getProductInfoIntent = new Intent(Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString());
            getProductInfoIntent.setClass(context, getPaymentServiceClass());
            // The ArrayList goes in as a Serializable extra, so each ProductInfoQuery in it must
            // be serializable too. An empty list still starts the service.
            getProductInfoIntent.putExtra(Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString(), productQueriesList);
            context.startService(getProductInfoIntent);
        }
    }

    /**
     * This method passes the result of a purchase intent started with
     * startActivityForResult to the corresponding payment service, which then
     * handles the result.
     *
     * @param context The context that should be used to send the service request.
     * @param requestCode The request code that is used for the purchase intent.
     * @param resultCode The result code that is returned for the request code.
     * @param data An intent containing the received data from the purchase.
     */
    public static final void handlePurchaseIntentResult(Context context, int requestCode, int resultCode, Intent data) {
        if(hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent handlePurchaseIntentResultIntent = new Intent(Constants.PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString());
            handlePurchaseIntentResultIntent.setClass(context, getPaymentServiceClass());
            // The codes are forwarded unchanged so the service can compare requestCode with the
            // one it used to launch the purchase.
            handlePurchaseIntentResultIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString(), requestCode);
            handlePurchaseIntentResultIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString(), resultCode);
            // The purchase result Intent is nested inside the service intent as a Parcelable
            // extra.
            handlePurchaseIntentResultIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString(), data);
            context.startService(handlePurchaseIntentResultIntent);
        }
    }

    /**
     * This method sends a START_PURCHASE request to the corresponding payment service.
     *
     * @param context The context that should be used to send the service request.
     * @param magazineID The magazine ID that the user wants to purchase.
     * @param externalMagazineID The external ID of the magazine.
     * @param productID The product ID of the magazine.
     * @param magazineTitle The title of the magazine that should be purchased.
     * @param subscriptionId The subscription id of the purchase.
     * @param tflipUserID The owner ID sent with the purchase.
     * @param purchaseType The type of the purchase.
     */
    public static final void startPurchase(Context context, String magazineID, String externalMagazineID, String productID, String magazineTitle, int subscriptionId, int tflipUserID, Constants.PurchaseType purchaseType) {
        if(hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent purchaseIntent = new Intent(Constants.PaymentServiceActions.START_PURCHASE.getActionString());
            purchaseIntent.setClass(context, getPaymentServiceClass());
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.MAGAZINE_ID.getExtraString(), magazineID);
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString(), externalMagazineID);
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString(), productID);
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.MAGAZINE_TITLE.getExtraString(), magazineTitle);
            // Both ints travel as strings, so the service has to read them with getStringExtra.
            // For example, a subscriptionId of 42 arrives as "42".
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString(), String.valueOf(subscriptionId));
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.OWNER_ID.getExtraString(), String.valueOf(tflipUserID));
            // The enum goes in as a Serializable extra.
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString(), purchaseType);
            context.startService(purchaseIntent);
        }
    }

    /**
     * This method sends a START_RESTORE request to the corresponding
     * payment service. The response is expected as a broadcast message with the action
     * Constants.PaymentResponseActions.RESTORE_STARTED or
     * Constants.PaymentResponseActions.RESTORE_FINISHED.
     *
     * @param context The context that should be used to send the service request.
     */
    public static final void restorePurchases(Context context) {
        if(hasPaymentProvider()) {                          // payment available for this app

            // Define intent that calls the corresponding background payment service
            final Intent restorePurchasesIntent = new Intent(Constants.PaymentServiceActions.START_RESTORE.getActionString());
            restorePurchasesIntent.setClass(context, getPaymentServiceClass());
            context.startService(restorePurchasesIntent);
        }
    }

    ////////////////////////////////PAYMENT DISPATCHER HELPER METHODS/////////////////////

    private static final Class<?> getPaymentServiceClass() {
        // ALL_FREE has no case and yields null. Every public method checks hasPaymentProvider()
        // first, so that null never reaches setClass. A new PaymentProvider value needs a case
        // here too. Without one it also returns null, and setClass receives a null class.
        Class<?> paymentServiceClass = null;                // null for ALL_FREE
        final Constants.PaymentProvider paymentProvider = AppConfig.getInstance().getPaymentProvider();
        switch(paymentProvider) {
            case NONE:
                paymentServiceClass = DummyPaymentService.class;
                break;
            case GOOGLE:
                paymentServiceClass = GooglePaymentService.class;
                break;
            case AMAZON:
                paymentServiceClass = AmazonPaymentService.class;
                break;
            case SAMSUNG:
                paymentServiceClass = SamsungPaymentService.class;
                break;
        }
        return paymentServiceClass;
    }
}

/*
 * Builds the string names under which the payment dispatcher and the payment services exchange
 * intents. Each enum constant becomes PREFIX plus a group word plus its own name, so every string
 * is unique within its group and follows the constant's name. Renaming a constant changes its
 * string, and sender and receiver must then share the new one. The provider and purchase type
 * enums carry plain values.
 */
package com.zenratra.keosklib.payment;

/**
 * The payment providers, purchase types, and the actions and extras of the payment services'
 * intents.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Shared start of every action and extra string. START_PURCHASE becomes this prefix followed
     * by service.START_PURCHASE. A response constant with the same name would take response.
     * instead, so the groups cannot clash.
     */
    private static final String PREFIX = "com.zenratra.keosklib.payment.";

    public enum PaymentProvider {
        NONE,
        ALL_FREE,
        GOOGLE,
        AMAZON,
        SAMSUNG
    }

    public enum PurchaseType {
        SINGLE_ISSUE,
        SUBSCRIPTION
    }

    /**
     * The actions that PaymentDispatcher sends to a payment service.
     */
    public enum PaymentServiceActions {
        CHECK_BILLING_SUPPORTED,
        GET_PAYMENT_SYSTEM_USER_ID,
        GET_PRODUCT_INFO,
        START_PURCHASE,
        HANDLE_PURCHASE_INTENT_RESULT,
        START_RESTORE,
        SYNCHRONIZE_PURCHASES;

        public String getActionString() {
            return PREFIX + "service." + name();
        }
    }

    /**
     * The actions that a payment service broadcasts in answer.
     */
    public enum PaymentResponseActions {
        BILLING_SUPPORTED_FINISHED,
        PAYMENT_SYSTEM_USER_ID_RECEIVED,
        PRODUCT_INFOS_RETRIEVED,
        PURCHASE_INTENT_RECEIVED,
        PURCHASE_FINISHED,
        RESTORE_STARTED,
        RESTORE_FINISHED,
        SYNCHRONIZE_PURCHASES_STARTED,
        SYNCHRONIZE_PURCHASES_FINISHED;

        public String getActionString() {
            return PREFIX + "response." + name();
        }
    }

    public enum PaymentServiceExtras {
        MAGAZINE_ID,
        EXTERNAL_MAGAZINE_ID,
        MAGAZINE_TITLE,
        OWNER_ID,
        PRODUCT_ID,
        SUBSCRIPTION_ID,
        PURCHASE_TYPE,
        PRODUCT_INFO_QUERIES_ARRAYLIST,
        PURCHASE_INTENT_RESULT_CODE,
        PURCHASE_INTENT_RESULT_DATA,
        PURCHASE_INTENT_RESULT_REQUEST_CODE;

        public String getExtraString() {
            return PREFIX + "extra." + name();
        }
    }
}

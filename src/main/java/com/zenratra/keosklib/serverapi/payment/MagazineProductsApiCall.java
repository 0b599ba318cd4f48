/*
 * Requests the products of one magazine and turns the server's JSON into a
 * MagazineProductsResponse for the generic listener. The constructor fixes the URL from the
 * magazine id and keeps the CoverItem. onResponseReceived parses only a non-empty 200 body with
 * Gson, then attaches that CoverItem to the result. A body that cannot be parsed takes the same
 * path as an error status: a message is read from the error JSON, and where there is none, a
 * message naming the status code is built.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Gets the products under which a magazine is sold (single issue, subscription), with the print
 * subscription (PAK) and the promo code offered for it, for the prices popup.
 * Scheme: {HOST}/clientapi/v1/magazines/{magazine_id}/products
 *
 * A 200 answer reaches the listener's onCallFinished with the response, which holds the magazine's
 * CoverItem; any other answer, or none, aborts the call with the server's error message.
 */
public class MagazineProductsApiCall extends AbstractGenericAPICall<MagazineProductsApiCall.MagazineProductsResponse> {

    private static final String LOG_TAG = MagazineProductsApiCall.class.getSimpleName();

    private static final int SUCCESS = 200;

    /**
     * Kept so that each parsed response can carry the magazine it belongs to, since the JSON does
     * not contain it.
     */
    private final CoverItem mCoverItem;

    /**
     * @param coverItem the magazine whose products are asked for
     */
    public MagazineProductsApiCall(Context context, CoverItem coverItem) {
        super(context);
        mCoverItem = coverItem;
        // Locale.US keeps the formatting independent of the device language. Unlike the promo
        // call, the magazine id goes into the path as it is, without URI encoding.
        setUrlString(String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/magazines/%s/products",
                coverItem.getMagId()));
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String serverResponse, int statusCode) {
        MagazineProductsResponse response = null;
        // Only exactly 200 is parsed, so a 201 or 204 goes to the abort branch. The empty-body
        // check skips Gson, which would not yield a response from an empty string.
        if (statusCode == SUCCESS && serverResponse != null && !serverResponse.equals("")) {
            try {
                response = new Gson().fromJson(serverResponse, MagazineProductsResponse.class);
            } catch (JsonSyntaxException e) {
                // A malformed body leaves response null, so the call is aborted below instead of
                // finishing.
                Log.w(LOG_TAG, "answer could not be read: " + e.getMessage());
            }
        }

        // The body is parsed even when no listener is set; the result is then dropped.
        if (getGenericListener() == null) {
            return;
        }
        if (response != null) {
            // Set after parsing because the field is transient and Gson leaves it null.
            response.mCoverItem = mCoverItem;
            getGenericListener().onCallFinished(getUrlString(), response, statusCode);
        } else {
            // For a 200 whose JSON could not be parsed, the same body is handed to parseErrorJson.
            // When that yields no message, a fallback is built: for example, status 404 gives "The
            // products could not be loaded (status 404)".
            String errorMessage = serverResponse == null ? null : Util.parseErrorJson(serverResponse);
            if (errorMessage == null) {
                errorMessage = "The products could not be loaded (status " + statusCode + ")";
            }
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, errorMessage);
        }
    }

    /**
     * The products of a magazine, its print subscription and its promo code. Gson fills the fields
     * by their JSON keys; a magazine that is not for sale has no products (null).
     */
    public static class MagazineProductsResponse {
        private ArrayList<MagazineProductItem> products;
        private Extsub extsub;
        private PromoCode promo_code;
        /**
         * transient keeps Gson from reading or writing it; only onResponseReceived fills it.
         */
        private transient CoverItem mCoverItem;

        /** The magazine that the products are for. */
        public CoverItem getCoverItem() {
            return mCoverItem;
        }

        public ArrayList<MagazineProductItem> getProducts() {
            return products;
        }

        /** The print subscription whose code (PAK) unlocks the magazine, or null. */
        public Extsub getExtsub() {
            return extsub;
        }

        public PromoCode getPromoCode() {
            return promo_code;
        }
    }

    /** How a subscription is counted: by issues (volume) or by months (time). */
    public enum SubscriptionType {
        /**
         * Maps the JSON value "volume" to VOLUME. Gson gives null for a value that neither
         * constant is annotated with.
         */
        @SerializedName("volume")
        VOLUME,
        @SerializedName("time")
        TIME
    }

    /**
     * One product in the store: its type is "single_issue", "subscription" or
     * "autorenewable-subscription"; a subscription has its type, quantity (issues or months) and id.
     */
    public static class MagazineProductItem {
        private String product_id;
        private String type;
        private String name;
        /**
         * An int field keeps 0 where the key is missing, so 0 can mean either absent or zero.
         */
        private int quantity;
        private SubscriptionType subscription_type;
        /**
         * Like quantity, this stays 0 for a product that has no subscription_id (such as a single
         * issue).
         */
        private int subscription_id;

        public String getProduct_id() {
            return product_id;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getQuantity() {
            return quantity;
        }

        public SubscriptionType getSubscriptionType() {
            return subscription_type;
        }

        public int getSubscriptionId() {
            return subscription_id;
        }
    }

    /**
     * The print subscription offer: the texts of its row and dialog, the names of the code and of
     * its optional parameter, and an optional web page to subscribe.
     */
    public static class Extsub {
        /**
         * All the Extsub fields are Strings that Gson leaves null when the key is absent; callers
         * must check each one they show.
         */
        private String name;
        private String headline;
        private String description;
        private String button_label;
        private String button_label_text;
        private String code_name;
        private String code_param_name;
        private String web_button;
        private String web_button_label;
        private String web_button_url;
        private String web_description;

        public String getName() {
            return name;
        }

        public String getHeadline() {
            return headline;
        }

        public String getDescription() {
            return description;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public String getButtonLabelText() {
            return button_label_text;
        }

        public String getCodeName() {
            return code_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }

        public String getWebButton() {
            return web_button;
        }

        public String getWebButtonLabel() {
            return web_button_label;
        }

        public String getWebButtonUrl() {
            return web_button_url;
        }

        public String getWebDescription() {
            return web_description;
        }
    }

    /** The promo code offer: the texts of its row and dialog, the names of the code and its parameter. */
    public static class PromoCode {
        /**
         * As with Extsub, any field missing from the JSON stays null.
         */
        private String headline;
        private String description;
        private String button_label;
        private String code_name;
        private String code_param_name;

        public String getHeadline() {
            return headline;
        }

        public String getDescription() {
            return description;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public String getCodeName() {
            return code_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }
    }
}

/*
 * Reads or saves the push subscription settings at a single config endpoint. The one-argument
 * constructor sets up a read. The settings constructor serializes the list to a JSON array and
 * attaches it as a JSON-typed put parameter. onResponseReceived tells the outcomes apart by
 * status: 200 with a body is parsed into a list of PushConfigResponse groups, and 204 reports a
 * save with no payload. Any other status, or a 200 with an empty body, produces no callback.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class with the setter constructor is responsible to save the selected push subscription settings on the backend
 * Scheme: {HOST}/clientapi/v1/push/app/config
 */
public class PushConfigApiCall extends AbstractGenericAPICall<List<PushConfigApiCall.PushConfigResponse>> {

    /**
     * Status for a successful read. It is reported only when the body is non-empty.
     */
    private static final int SUCCCES_GET_CONFIG = 200;
    /**
     * Status for a successful save. It is reported with a null payload.
     */
    private static final int SUCCCES_SET_CONFIG = 204;


    public PushConfigApiCall(final Context context){
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/push/app/config");
    }

    /**
     * The JSON array string is stored under the name of the JSON data type, together with
     * setPutParamDataType(JSON), so the request carries it as a JSON body.
     */
    public PushConfigApiCall(Context context, List<PushConfigSetting> settings) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/push/app/config");
        setPutParamDataType(PutParamDataType.JSON);
        getPutParameters().put(PutParamDataType.JSON.toString(), createJsonString(settings));
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String downloadData, int statusCode) {
        List<PushConfigResponse> response = null;

        // If parsing fails, the exception is printed and the listener still gets a null list with
        // status 200.
        if (statusCode == SUCCCES_GET_CONFIG && downloadData != null && !downloadData.equals("")) {
            try {
                response = parseJSON(downloadData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (getGenericListener() != null){
                getGenericListener().onCallFinished(getUrlString(), response, SUCCCES_GET_CONFIG);
            }
        }

        // This check is separate from the 200 branch above, and both test exact status values, so
        // at most one of them fires.
        if (statusCode == SUCCCES_SET_CONFIG && getGenericListener() != null) {
            getGenericListener().onCallFinished(getUrlString(), null, SUCCCES_SET_CONFIG);
        }
    }

    /**
     * Gson uses the declared field names as keys. A setting with group id "news" and one key
     * becomes
     * [{"group_external_id":"news","push_notification_settings":[{"key":...,"value":true,...}]}].
     * A null list serializes to JSON null, which getAsJsonArray rejects with an exception.
     */
    private String createJsonString(List<PushConfigSetting> settings){
        Gson gson = new Gson();
        JsonElement json = gson.toJsonTree(settings);
        JsonArray array = json.getAsJsonArray();
        return array.toString();
    }



    /**
     * org.json parses the outer array, and each element is turned back into a string and mapped by
     * Gson. An empty array gives an empty list. An element that is not an object throws
     * JSONException.
     */
    public List<PushConfigResponse> parseJSON(final String downloadData) throws JSONException {
        Gson gson = new Gson();
        JSONArray array = new JSONArray(downloadData);
        List<PushConfigResponse> pushConfigResponses = new ArrayList<PushConfigResponse>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            pushConfigResponses.add(gson.fromJson(object.toString(), PushConfigResponse.class));
        }
        return pushConfigResponses;
    }

    /**
     * One group as the server returns it, including its display title. The field names match the
     * JSON keys.
     */
    public static class PushConfigResponse {
        private String group_external_id;
        private String group_title;
        private List<PushNotificationSettings> push_notification_settings;

        public String getGroupExternalId() {
            return group_external_id;
        }

        public void setGroup_external_id(String group_external_id) {
            this.group_external_id = group_external_id;
        }

        public String getGroupTitle() {
            return group_title;
        }

        public void setGroup_title(String group_title) {
            this.group_title = group_title;
        }

        public List<PushNotificationSettings> getPushNotificationSettings() {
            return push_notification_settings;
        }

        public void setPush_notification_settings(List<PushNotificationSettings> push_notification_settings) {
            this.push_notification_settings = push_notification_settings;
        }
    }

    /**
     * The request form of a group: the same id and settings as a response, without the title.
     */
    public static class PushConfigSetting {
        private String group_external_id;
        private List<PushNotificationSettings> push_notification_settings;

        public String getGroupExternalId() {
            return group_external_id;
        }

        public void setGroup_external_id(String group_external_id) {
            this.group_external_id = group_external_id;
        }

        public List<PushNotificationSettings> getPushNotificationSettings() {
            return push_notification_settings;
        }

        public void setPush_notification_settings(List<PushNotificationSettings> push_notification_settings) {
            this.push_notification_settings = push_notification_settings;
        }
    }

    /**
     * One switchable notification option. value is the boolean on/off state, and the field names
     * are the JSON keys Gson reads and writes.
     */
    public static class PushNotificationSettings {
        private String key;
        private boolean value;
        private String value_type;
        private String key_translation;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean isValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }

        public String getValueType() {
            return value_type;
        }

        public void setValueType(String value_type) {
            this.value_type = value_type;
        }

        public String getKeyTranslation() {
            return key_translation;
        }

        public void setKey_translation(String key_translation) {
            this.key_translation = key_translation;
        }
    }
}

/*
 * Fetches the push project number from the backend and decodes the JSON body with Gson into
 * ProjectNumberResponse. onResponseReceived calls the generic listener whenever one is set,
 * passing the real status code. The response is null when the body is empty or cannot be parsed,
 * so callers must check both the status and the response.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;

import org.json.JSONException;

/**
 * This class is responsible to get the Google project number from the backend
 *
 * Scheme: /clientapi/v1/google/project_number
 */
public class ProjectNumberApiCall extends AbstractGenericAPICall<ProjectNumberApiCall.ProjectNumberResponse> {
    public ProjectNumberApiCall(Context context) {
        super(context);

        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/google/project_number");
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String downloadData, int statusCode) {
        // A null or empty body still produces a callback, with a null response and the real status
        // code.
        if (downloadData != null && !downloadData.equals("")) {
            ProjectNumberResponse response = null;
            try {
                response = parseJSON(downloadData);
            } catch (JSONException | JsonSyntaxException e) {
                // a body that is not JSON (such as an error page) gives a null response
                e.printStackTrace();
            }

            if (getGenericListener() != null){
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            }
        } else if (getGenericListener() != null) {
            getGenericListener().onCallFinished(getUrlString(), null, statusCode);
        }
    }

    /**
     * Gson matches the JSON key project_number to the field of the same name. Malformed input
     * raises JsonSyntaxException, which the caller catches.
     */
    public ProjectNumberResponse parseJSON(final String downloadData) throws JSONException {
        Gson gson = new Gson();
        return gson.fromJson(downloadData, ProjectNumberResponse.class);
    }

    /**
     * The field name has to match the JSON key exactly, because Gson maps by field name.
     */
    public static class ProjectNumberResponse{
        private String project_number;

        public String getProjectNumber() {
            return project_number;
        }

        public void setProjectNumber(String projectNumber) {
            this.project_number = projectNumber;
        }
    }
}

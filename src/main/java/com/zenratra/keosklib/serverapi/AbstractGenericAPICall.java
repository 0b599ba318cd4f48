/*
 * Runs one HTTPS request in the background and hands the response body to a subclass as a string.
 * A caller sets the URL, an optional request method, a body format and entries in the shared
 * parameter map, then starts the task. doInBackground asks the subclass through shouldDownloadData
 * whether to proceed, opens the connection, writes any body through addPutParams or
 * addJsonPutParams, and reads the response while checking for cancellation between steps.
 * onPostExecute passes the text and the status code to onResponseReceived, and onCancelled reports
 * the abort to the listener.
 */
package com.zenratra.keosklib.serverapi;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The body is read into a String, and ResponseObject is the type a subclass is expected to build
 * from it for the listener.
 */
public abstract class AbstractGenericAPICall<ResponseObject> extends AsyncTaskThreadPool<Void, Void, String> {

    /**
     * Tag for the print method
     */
    private final static String LOG_TAG = AbstractGenericAPICall.class.getSimpleName();

    /**
     * Used by onCancelled; it is never written to mStatusCode, which keeps its default of 0 until
     * a response code arrives.
     */
    public static final int NO_STATUS_CODE = -1;

    /**
     * Set only after getResponseCode succeeds, so a skipped or failed call reports 0 to
     * onResponseReceived.
     */
    protected int mStatusCode;

    private String mUrlString;

    public enum PutParamDataType {
        XWwwFormUrlencoded,
        JSON
    }

    private String mRequestMethod;
    private PutParamDataType mPutParamDataType;
    /**
     * Filled by subclasses through getPutParameters; whether it is empty decides whether a body is
     * sent at all.
     */
    private final HashMap<String, String> mPutParameters;

    private GenericApiCallListener<ResponseObject> mGenericListener;

    private final Context mContext;

    /**
     * Default constructor for the api call class.
     * @param context    A valid, non null context
     */
    public AbstractGenericAPICall(Context context) {
        // GET and form encoding are the defaults, and both apply only when the parameter map is
        // empty or the format is left unchanged.
        mRequestMethod = "GET";
        mPutParamDataType = PutParamDataType.XWwwFormUrlencoded;
        mContext = context;
        mPutParameters = new HashMap<>();
    }

    protected Context getContext() {
        return mContext;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public void setUrlString(String urlString) {
        this.mUrlString = urlString;
    }

    public void setPutParamDataType(PutParamDataType putParamDataType) {
        mPutParamDataType = putParamDataType;
    }

    /**
     * Override the default request method GET
     * @param requestMethod     Name of the request method
     */
    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    protected HashMap<String, String> getPutParameters() {
        return mPutParameters;
    }

    /**
     * Checked at the start of doInBackground; returning false skips the network and yields an
     * empty response.
     */
    protected abstract boolean shouldDownloadData();

    /**
     * This listener informs about the end of a download
     */
    public interface GenericApiCallListener<ResponseObject> {
        /**
         * Called when processing of a server response is finished
         *
         * @param resultObject Object holding the result for the api call.
         */
        void onCallFinished(final String urlString,
                            final ResponseObject resultObject,
                            int statusCode);
        /**
         * Called when a call was aborted
         */
        void onCallAborted(final String urlString, final boolean cancelled, int statusCode, String errorMessage);

        void onCallNeedsToBeSentAgain(final String urlString);
    }

    /**
     * Set the listener
     */
    public void setListener(GenericApiCallListener<ResponseObject> listener) {
        mGenericListener = listener;
    }

    public GenericApiCallListener<ResponseObject> getGenericListener() {
        return mGenericListener;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.i(LOG_TAG, "starting api call for: " + mUrlString);
        // Starts empty, so a denied call, an IOException or a response without a stream all return
        // "" rather than null.
        String response = "";

        if (!shouldDownloadData()) {
            Log.i(LOG_TAG, "api call denied by subclass for: " + mUrlString);
        }
        else {
            URL url = null;
            HttpsURLConnection urlConnection = null;
            InputStream in = null;
            InputStreamReader reader = null;
            BufferedReader bufReader = null;

            try {
                url = new URL(mUrlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Redirects are followed here, so mStatusCode and the body come from the final
                // target.
                urlConnection.setInstanceFollowRedirects(true);

                // The body has to be written before getResponseCode, because that call sends the
                // request and ends the chance to write output.
                switch (mPutParamDataType) {
                    case XWwwFormUrlencoded:
                        // x-www-form-urlencoded
                        addPutParams(urlConnection);
                        break;
                    case JSON:
                        addJsonPutParams(urlConnection);
                        break;
                }

                // return null if we have cancelled the call instead of the mapped object
                if (isCancelled()) {
                    // A null result marks cancellation, and this check means no response code is
                    // requested for a call that was already cancelled.
                    Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                    urlConnection.disconnect();

                    return null;
                }

                // For example, a 404 stays below nothing here, so the next check selects the error
                // stream.
                mStatusCode = urlConnection.getResponseCode();
                Log.i(LOG_TAG, "api call response code received for: " + mUrlString + "; response code: " + mStatusCode);

                // Codes under 400 read the normal stream and all others read the error stream, so
                // error bodies still reach the subclass.
                if (mStatusCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                    in = urlConnection.getInputStream();
                } else {
                    in = urlConnection.getErrorStream();
                }
                // Without a body (getErrorStream gives null then) the response stays empty.
                if (in == null) {
                    return response;
                }

                // readLine drops line terminators and the lines are appended directly, so a body
                // of "a\nb" arrives as "ab".
                StringBuffer buffer = new StringBuffer();
                reader = new InputStreamReader(in);
                bufReader = new BufferedReader(reader);
                String line;
                while ((line = bufReader.readLine()) != null) {
                    // Checked once per line, so a long body can be abandoned partway with null and
                    // no partial text.
                    if (isCancelled()) {
                        Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                        in.close();
                        reader.close();
                        bufReader.close();

                        return null;
                    }

                    buffer.append(line);
                }
                // Assigned only after the whole body is read, so an IOException during reading
                // leaves the result as "".
                response = buffer.toString();

                Log.i(LOG_TAG, "api call response received for: " + mUrlString + "; response: " + response);

                // A final check catches a cancel that happened after the last line, so a cancelled
                // task never returns text.
                if (isCancelled()) {
                    Log.i(LOG_TAG, "api call cancelled for: " + mUrlString);
                    in.close();
                    reader.close();
                    bufReader.close();

                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(LOG_TAG, "api call failed for:"+mUrlString+"; error: " + e.getLocalizedMessage());
            } finally {
                // Runs on every exit, including the early null returns, so the connection is
                // always released and the streams may be closed a second time.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // close everything down!
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(LOG_TAG, "api call failed for :"+mUrlString+"; error: " + e.getLocalizedMessage());
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(LOG_TAG, "api call failed for :"+mUrlString+"; error: " + e.getLocalizedMessage());
                    }
                }
                if (bufReader != null) {
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(LOG_TAG, "api call failed for :"+mUrlString+"; error: " + e.getLocalizedMessage());
                    }
                }
            }

            Log.i(LOG_TAG, "api call finished for :"+mUrlString);
        }

        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        // mStatusCode is read here as doInBackground left it, together with the returned string.
        onResponseReceived(s, mStatusCode);
        super.onPostExecute(s);
    }

    /**
     * Receives "" for denied or failed calls and the joined body text otherwise, along with the
     * status code or 0.
     */
    protected abstract void onResponseReceived(String serverResponse, int statusCode);

    /**
     * Cancelled calls are reported to the listener with the URL, cancelled true, NO_STATUS_CODE
     * and no error message.
     */
    @Override
    protected void onCancelled() {
        if (mGenericListener != null) {
            mGenericListener.onCallAborted(mUrlString, true, NO_STATUS_CODE, null);
        }
        super.onCancelled();
    }

    private void addPutParams(HttpsURLConnection urlConnection) {
        OutputStream os = null;
        try {
            // With any parameters present the method is forced to PUT and mRequestMethod is
            // ignored; with none no body is written.
            if (mPutParameters.size() > 0) {
                Log.i(LOG_TAG, "put params:");
                int size = mPutParameters.size();
                int cnt = 0;
                StringBuffer params = new StringBuffer();
                // Pairs are joined with "&" after all but the last, e.g. {a=1, b=2} gives
                // "a=1&b=2"; the order follows HashMap iteration, and keys and values are
                // URL-encoded (UTF-8), so "a b&c" goes out as "a+b%26c".
                for (Map.Entry<String, String> entry : mPutParameters.entrySet()) {
                    cnt++;
                    params.append(String.format(Locale.US, "%s=%s", URLEncoder.encode(entry.getKey(), "UTF-8"),
                            URLEncoder.encode(entry.getValue(), "UTF-8")));
                    if (cnt < size)
                        params.append("&");
                    Log.i(LOG_TAG, String.format(Locale.US, "    %s = %s", entry.getKey(), entry.getValue()));
                }

                // setDoOutput and the content type must be set before getOutputStream opens the
                // request body.
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                os = urlConnection.getOutputStream();
                os.write(params.toString().getBytes("UTF-8"));
            } else {
                // Only an empty map lets a method such as POST or DELETE from setRequestMethod
                // take effect.
                urlConnection.setRequestMethod(mRequestMethod);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close everything down!
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addJsonPutParams(HttpsURLConnection urlConnection) {
        OutputStream os = null;
        try {
            // As in the form path, a non-empty map means PUT, but only one entry is used as the
            // body.
            if (mPutParameters.size() > 0) {
                Log.i(LOG_TAG, "put params:");
                urlConnection.setRequestMethod("PUT");
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                os = urlConnection.getOutputStream();
                // The JSON body is the value stored under the key "JSON", the name of the enum
                // constant, so a subclass must put the whole serialized document under that key.
                os.write(mPutParameters.get(mPutParamDataType.toString()).getBytes("UTF-8"));
            } else {
                urlConnection.setRequestMethod(mRequestMethod);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // close everything down!
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Gives the app one shared asynchronous HTTP client with a 30-second timeout, plus helpers for
 * reading its JSON replies. The get and post methods that take params prefix a relative path with
 * the API base URL, while the two-argument get sends its URL as given. The JSON helpers read a
 * reply envelope that has a boolean "status" and a "result" that may be an array, a string or an
 * object.
 */
package com.drarator.smartdrivingapp.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {

    /**
     * One client serves every call, so the timeout and URL-encoding settings apply to all
     * requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setTimeout(30000); // 30 seconds
    }

    public static AsyncHttpClient getClient() {
        // URL encoding is switched on each time the client is handed out, and this also affects
        // later get and post calls.
        client.setURLEncodingEnabled(true);
        return client;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Takes a full URL; no base is prepended.
     */
    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.get(url, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }


    private static String getAbsoluteUrl(String relativeUrl) {
        // The base comes from the smartdriving.api.url system property, or from the built-in
        // default when that property is unset. The path is appended with no separator, so "users"
        // becomes the base, which ends in "api/", followed by "users".
        return System.getProperty("smartdriving.api.url", "https://www.api-host.example/api/") + relativeUrl;
    }


    /*
        Commonly used JSON getters are below as helper static function,
        you can follow this pattern to extend for your custom JSON
     */

    public static Boolean getBoolean(JSONObject jsonObject, String booleanTag) {
        // opt lookups never throw for a missing key: this one gives false, getString gives an
        // empty string, and the array and object getters give null.
        return jsonObject.optBoolean(booleanTag);
    }

    public static String getString(JSONObject jsonObject, String stringTag) {
        return jsonObject.optString(stringTag);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, String result) {
        return jsonObject.optJSONArray(result);
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String result) {
        return jsonObject.optJSONObject(result);
    }

    public static JSONObject newJSONObject(byte[] responseBody) throws JSONException {
        // Decodes the bytes with the platform's default charset before parsing.
        return newJSONObject(new String(responseBody));
    }

    public static JSONObject newJSONObject(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    public static Boolean getStatus(JSONObject response){
        return getBoolean(response, "status");
    }

    public static JSONArray getResultArray(JSONObject response){
        return getJSONArray(response, "result");
    }

    public static String getResultString(JSONObject response){
        return getString(response,"result");
    }

    public static JSONObject getResultObject(JSONObject response){
        return getJSONObject(response,"result");
    }
}

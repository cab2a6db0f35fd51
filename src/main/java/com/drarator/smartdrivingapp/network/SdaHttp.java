/*
 * Sends requests to the trip server through one static AsyncHttpClient shared by every caller.
 * Each method turns the relative path into a full URL and hands the response handler to the
 * client, so results arrive later in the handler's callbacks.
 */
package com.drarator.smartdrivingapp.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpEntity;

/**
 * Static helpers around one shared AsyncHttpClient for the SDA trip server. URLs are relative to
 * the trip server's base.
 */
public class SdaHttp {

    /**
     * Being static, the client and the settings made below apply to every request.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // The timeout is given in milliseconds.
        client.setTimeout(30000); // 30 seconds
    }

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The context lets the client cancel this request together with others made for the same
     * context.
     */
    public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
        client.post(context, getAbsoluteUrl(url), entity, contentType, responseHandler);
    }

    public static void put(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
        client.put(context, getAbsoluteUrl(url), entity, contentType, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // A system property can replace the base. The path is simply appended, so "trips" becomes
        // the base followed by "trips", and the default base already ends in "/".
        return System.getProperty("smartdriving.trip.url", "https://www.trip-api.example/api/") + relativeUrl;
    }
}

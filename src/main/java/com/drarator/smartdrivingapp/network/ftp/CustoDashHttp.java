package com.drarator.smartdrivingapp.network.ftp;

import com.drarator.smartdrivingapp.utils.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Static helpers around one shared AsyncHttpClient for the CustoDash dashboard server. URLs are
 * relative to Constants.API_CD.BASE_URL, and every request carries the authorization header.
 */
public class CustoDashHttp {

    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setTimeout(30000); // 30 seconds
        client.addHeader(Constants.API_CD.HEADER_AUTH, Constants.API_CD.HEADER_AUTH_VALUE);
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("smartdriving.custodash.url", Constants.API_CD.BASE_URL) + relativeUrl;
    }
}

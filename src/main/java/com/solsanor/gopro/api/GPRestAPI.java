/*
 * Sends the app's REST calls through one lazily created AsyncHttpClient and builds the Basic
 * authorization used for image loads. get and post with RequestParams send form parameters. The
 * JSON post and put serialize a JSONObject into the request body. All of them resolve a relative
 * path against a base URL that a system property can override. The client and the header string
 * are static and shared by every caller once created.
 */
package com.solsanor.gopro.api;

import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.solsanor.gopro.GoPro;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONObject;

public class GPRestAPI {
    private static final String BASE_URL = "https://vr.staging.example/api/v2";
    /**
     * Setting that points the API elsewhere (a backend on this machine); BASE_URL when unset.
     */
    public static final String BASE_URL_PROPERTY = "gopro.api.base_url";
    /**
     * Created on first use by getClient and reused afterwards; its Basic credentials are scoped to
     * the default host on port 443 only.
     */
    private static AsyncHttpClient client = null;
    private static String authenticationHeader = null;

    private static AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setBasicAuth("STAGING_USER", "STAGING_PASSWORD", new AuthScope("vr.staging.example", 443, AuthScope.ANY_REALM));
        }
        return client;
    }

    public static String getAuthenticationHeader() {
        // Computed once and cached: "Basic " followed by the Base64 of the UTF-8 bytes of
        // user:password. NO_WRAP keeps it on one line, as a header value needs. If encoding
        // throws, the empty string is cached and never retried.
        if (authenticationHeader == null) {
            String credentials = "STAGING_USER:STAGING_PASSWORD";
            try {
                byte[] data = credentials.getBytes("UTF-8");
                authenticationHeader = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (Exception e) {
                authenticationHeader = "";
            }
        }

        return authenticationHeader;
    }

    public static GlideUrl getGlideUrlWithAuthentication(String url) {
        // Glide fetches images outside the shared client, so the header is attached to each image
        // URL here.
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Authorization", GPRestAPI.getAuthenticationHeader())
                .build());
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // The property is read on every call, so changing it affects later requests. For relative
        // path "videos" the result is the base, a slash, then "videos"; a path starting with a
        // slash yields a double slash.
        return System.getProperty(BASE_URL_PROPERTY, BASE_URL) + "/" + relativeUrl;
    }

    public static void post(String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        // Any exception, such as a null jsonParams, is printed and swallowed, so responseHandler
        // is never called for that request.
        try {
            // The body is the JSON text typed application/json; the same type is also sent as an
            // explicit header and as the content-type argument.
            HttpEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
            Header[] headers = {new BasicHeader("Content-Type", "application/json; charset=UTF-8")};

            // The full URL and body go to the debug log on every call.
            Log.d("GP_REST_API", "New query: " + GPRestAPI.getAbsoluteUrl(url) + " - Params:" + jsonParams.toString());
            GPRestAPI.getClient().post(GoPro.getContext(), GPRestAPI.getAbsoluteUrl(url), headers, entity, "application/json; charset=UTF-8", responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the JSON post apart from the HTTP method, including the swallowed exceptions.
     */
    public static void put(String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        try {
            HttpEntity entity = new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
            Header[] headers = {new BasicHeader("Content-Type", "application/json; charset=UTF-8")};

            Log.d("GP_REST_API", "New query: " + GPRestAPI.getAbsoluteUrl(url) + " - Params:" + jsonParams.toString());
            GPRestAPI.getClient().put(GoPro.getContext(), GPRestAPI.getAbsoluteUrl(url), headers, entity, "application/json; charset=UTF-8", responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

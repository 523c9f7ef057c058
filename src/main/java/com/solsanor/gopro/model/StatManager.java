/*
 * Singleton that reports video activity to the REST API. Share, like and dislike send a PUT with
 * the current time in epoch milliseconds and, when a user is logged in, the user id. A view sends
 * a PUT with device details and the playback position. isVideoLiked and reportAbuse send POSTs.
 * Each endpoint is a constant whose "{key}" placeholder is replaced by the video id. Once a share,
 * like, dislike or view request is sent, its callback runs on both success and failure, so callers
 * learn only that the request ended.
 */
package com.solsanor.gopro.model;

import android.os.Build;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.api.GPRestAPI;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatManager {

    /**
     * Created eagerly; the class holds no state besides this instance.
     */
    private static StatManager ourInstance = new StatManager();

    public static StatManager getInstance() {
        return ourInstance;
    }

    /**
     * Carries no result, so it cannot tell a success from a failed request.
     */
    public interface CallbackVideo {
        void done();
    }

    /**
     * isLike is true only when the response body is exactly "true".
     */
    public interface  CallbackVideoLiked {
        void done(boolean isLike);
    }

    public interface CallbackReportAbuse {
        void done(boolean success, Exception e);
    }

    private StatManager() {

    }

    // Send Share Video Statistic
    public void shareAVideo(String videoId, final CallbackVideo callback) {

        String path = Constants.URL_SHARE_VIDEO;  // The key is replaced dynamically
        // Every "{key}" becomes the id; a null id makes String.replace throw NullPointerException
        // before any request is made.
        path = path.replace("{key}", videoId);

        JSONObject param = new JSONObject();
        try {
            // The date is timestamp()'s epoch-millisecond string. uid is left out for anonymous
            // users, so the request carries no user.
            param.put("date", timestamp());
            if (UserManager.getInstance().isUserLoggedIn) {
                param.put("uid", UserManager.getInstance().getUserId());
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the request still goes with whatever fields were
            // already added.
            e.printStackTrace();
        }

        GPRestAPI.put(path, param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failure calls the same callback as success.
                callback.done();
            }
        });
    }

    // Send Like Video Statistic
    public void likeAVideo(String videoId, final CallbackVideo callback) {
        String path = Constants.URL_LIKE_VIDEO;  // The key is replaced dynamically
        path = path.replace("{key}", videoId);

        JSONObject param = new JSONObject();
        try {
            // Same body as a share: the date, plus uid only when logged in.
            param.put("date", timestamp());
            if (UserManager.getInstance().isUserLoggedIn) {
                param.put("uid", UserManager.getInstance().getUserId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GPRestAPI.put(path, param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // As with shares, failure is indistinguishable from success for the caller.
                callback.done();
            }
        });

    }

    // Checks Whether the user like Video or not
    public void isVideoLiked(String videoId, final CallbackVideoLiked callback) {
        String path = Constants.URL_VIDEO_IS_LIKED;  // The key is replaced dynamically
        path = path.replace("{key}", videoId);

        JSONObject param = new JSONObject();
        try {
            param.put("date", timestamp());
            if (UserManager.getInstance().isUserLoggedIn) {
                param.put("uid", UserManager.getInstance().getUserId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GPRestAPI.post(path, param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String resultString = new String(responseBody);
                // The body is compared exactly, so "TRUE", surrounding whitespace or any other
                // text counts as not liked.
                callback.done(resultString.equals("true"));
            }

            // On failure the callback is not called at all.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    // Send Dislike Video Statistic
    public void dislikeAVideo(String videoId, final CallbackVideo callback) {
        String path = Constants.URL_DISLIKE_VIDEO;  // The key is replaced dynamically
        path = path.replace("{key}", videoId);

        JSONObject param = new JSONObject();
        try {
            // Same fields as a like; only the endpoint differs.
            param.put("date", timestamp());
            if (UserManager.getInstance().isUserLoggedIn) {
                param.put("uid", UserManager.getInstance().getUserId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GPRestAPI.put(path, param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Failure also calls done, with no error passed.
                callback.done();
            }
        });

    }

    /**
     * Sends a view with the playback position in milliseconds; for example 15300 is sent as the
     * string "15300". A position of 0 or less returns without a request and without calling back.
     */
    public void viewAVideo(String videoId, long currentPositionMillis, final CallbackVideo callback) {
        String path = Constants.URL_VIEW_VIDEO;  // The key is replaced dynamically
        path = path.replace("{key}", videoId);
        // The check comes after the path is built, so a null id throws even when the position
        // would skip the request.
        if (currentPositionMillis <= 0) {
            return;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("date", timestamp());
            param.put("platform", "Android");
            if (UserManager.getInstance().isUserLoggedIn) {
                // This request names the user field "userId", while the other statistics use
                // "uid".
                param.put("userId", UserManager.getInstance().getUserId());
            }
            // The Android release string and device model come from Build.
            param.put("os", Build.VERSION.RELEASE);
            param.put("device", Build.MODEL);
            param.put("position", currentPositionMillis + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GPRestAPI.put(path, param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                callback.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                callback.done();
            }
        });
    }

    /**
     * The email and comment are sent as "email" and "desc"; the video id travels only in the URL.
     * No date or user id is sent.
     */
    public void reportAbuse(String videoId, String email, String comment, final CallbackReportAbuse callbackReportAbuse) {
        String url = Constants.URL_REPORT_ABUSE;
        url = url.replace("{key}", videoId);

        JSONObject filterParams = new JSONObject();
        try {
            filterParams.put("email", email);
            filterParams.put("desc", comment);
        }
        catch (JSONException et) {
            // A JSON error reports failure through the callback before any request is made.
            callbackReportAbuse.done(false, et);
            return;
        }

        GPRestAPI.post(url, filterParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success carries no exception and ignores the response body.
                callbackReportAbuse.done(true, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // The wrapper keeps the HTTP client's throwable as its cause.
                Exception ex = new Exception("Error getting videos", e);
                ex.printStackTrace();
                callbackReportAbuse.done(false, ex);
            }
        });
    }

    public String timestamp() {

        // Current time as epoch milliseconds in a plain decimal string.
        return new Date().getTime() + "";
    }

}

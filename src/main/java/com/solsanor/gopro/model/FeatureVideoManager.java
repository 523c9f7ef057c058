/*
 * Loads a list of picked public videos and turns them into Video objects. It posts an empty JSON
 * filter to one of two endpoints, chosen by whether `category` is set, and reads back a JSON array
 * of picks. It keeps the video ids that pass the category test and resolves them through
 * VideoManager.getVideos. Each resulting video gets a subtitle resource before the list goes to
 * the completion callback. The search string and page do not change the request; they are only
 * carried into the single retry made after a failure while online.
 */
package com.solsanor.gopro.model;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerImplementationCallback;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.api.GPRestAPI;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureVideoManager extends ContentManager {

    private final String LOG_TAG = FeatureVideoManager.class.getSimpleName();

    /**
     * When non-null, this selects the category endpoint, filters picks by it, and picks the
     * category subtitle. It is read again inside the async callbacks, so a change made while a
     * request is in flight affects filtering and subtitles.
     */
    public String category = null;

    @Override
    protected void getContent(final String searchedString, final int page, final ContentManagerImplementationCallback completion) {
        // Starts with the retry flag false, so one retry is still available to this request.
        getContent(searchedString, page, false, completion);
    }

    protected void getContent(final String searchedString, final int page, final boolean retried,  final ContentManagerImplementationCallback completion) {
        JSONObject filterParams = new JSONObject();

        // A null category posts to the general picks URL; any non-null value, even an empty
        // string, posts to the category URL.
        String url = category != null ? Constants.URL_PUBLIC_PICK_VIDEO_CATEGORIES : Constants.URL_PUBLIC_PICK_VIDEO;
        GPRestAPI.post(url, filterParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(FeatureVideoManager.this.LOG_TAG, "Response:" + statusCode);
                Log.d(FeatureVideoManager.this.LOG_TAG, "Content:" + new String(responseBody));
                String resultString = new String(responseBody);
                final ArrayList<String> videoIds = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(resultString);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws if a pick has no "video" field. That aborts the whole
                        // list through the catch below instead of skipping the one entry.
                        final String videoId = jsonObject.getString("video");

                        //if category is null or if category of feature video is null or if feature category is equals to loaded feature category
                        if ((category == null) || jsonObject.optString("category", null) == null || jsonObject.getString("category").equals(category)) {
                            // Ids keep the order of the response. When a category is set, only
                            // picks with no "category" or one equal to it are kept.
                            videoIds.add(videoId);
                        }
                    }
                    // All kept ids are resolved in one call, even when the list is empty. The
                    // completion callback fires from inside this callback, not from onSuccess.
                    VideoManager.getVideos(videoIds, new VideoManager.CallbackGetVideosFromIds() {
                        @Override
                        public void done(List<Video> videos, Exception e) {
                            if (videos != null) {
                                ArrayList<Video> resultVideos = new ArrayList<>(videos.size());

                                for (Video video : videos) {
                                    // Every video in one result gets the same subtitle resource,
                                    // decided by whether a category is set when the lookup
                                    // returns.
                                    video.setSubtitle(category != null ? R.string.videoList_categorySubtitle : R.string.explore_categorySubtitle);
                                    resultVideos.add(video);
                                }
                                completion.done(resultVideos, e);
                            } else {
                                completion.done(null, e);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // Malformed JSON or a pick without "video" ends the load with no list and the
                    // parse exception.
                    completion.done(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                // We'll just retry once
                if (!retried && Connectivity.hasInternetConnection(GoPro.getContext())) {
                    // Re-runs the whole request with the retry flag true, so a second failure
                    // falls through to the error branch.
                    getContent(searchedString, page, true, completion);
                }
                else {
                    Log.e(FeatureVideoManager.this.LOG_TAG, "Response ERROR:" + statusCode);
                    Exception ex = new Exception("Error getting videos", e);
                    ex.printStackTrace();
                    completion.done(null, ex);
                }
            }
        });

    }
}

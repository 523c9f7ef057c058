/*
 * Lists the signed-in user's videos. Normally it posts paged filter fields plus the access token
 * to a per-user endpoint built from the token's owner id, and turns the JSON array into Video
 * objects. On page 0 it also appends the download-directory files that have no stored JSON. When
 * sortLocal is set, it makes no request and lists only the download directory. Failures branch on
 * the outcome: a 401 refreshes the token and restarts, an offline page 0 falls back to local
 * files, and other errors get one retry while online.
 */
package com.solsanor.gopro.model;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.generic.model.ContentManagerImplementationCallback;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.api.GPJSONFilterParams;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.download.MediaDownloadManager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager to get the user's videos through APIs along with local videos:
 * - Local files without stored JSON are added after the remote videos
 * - Allow to sort only local videos
 *
 */
public class MyVideoManager extends VideoManager {

    private final String LOG_TAG = MyVideoManager.class.getSimpleName();

    @Override
    protected JSONObject getJSONParams(String searchedString, int page) throws JSONException {
        // The first argument is nbObjectPerPage * page and the last is the smaller of
        // nbObjectPerPage and limit. For example, 20 per page with a limit of 10 on page 2 gives
        // 40 and 10. searchedString is not used; an empty search string is sent.
        return GPJSONFilterParams.getJSONFilterParams(this.nbObjectPerPage * page, null, this.sortOrder, "", Math.min(this.nbObjectPerPage, this.limit));
    }

    @Override
    protected void getContent(final String searchedString, final int page, final ContentManagerImplementationCallback completion) {
        if (!UserManager.getInstance().isUserLoggedIn || TokenManager.currentUserToken() == null) {
            // No user logged in. We return an empty result
            completion.done(null, null);
            return;
        }
        // On the local path, page is ignored, so every page request returns the whole local list.
        if (!sortLocal) {
            getRemoteAndLocalContent(searchedString, page, false, completion);
        } else {
            getOnlyLocalContent(completion);
        }
    }

    protected void getRemoteAndLocalContent(final String searchedString, final int page, final boolean retried, final ContentManagerImplementationCallback completion) {
        // Replaced by getJSONParams below; this initial value is only what the catch would see.
        JSONObject filterParams = new JSONObject();
        try {
            filterParams = getJSONParams(searchedString, page);
            // The token goes in the body beside the filter fields. A JSON error ends the call with
            // that error before any request is made.
            filterParams.put("access_token", TokenManager.currentUserToken().accessToken);
        }
        catch (JSONException et) {
            completion.done(null, et);
            return;
        }

        String p = Constants.URL_PRIVATE_VIDEOS; // The uid is replaced dynamically
        // Every "{uid}" in the URL template becomes the token's owner id.
        p = p.replace("{uid}", TokenManager.currentUserToken().ownerId);

        GPRestAPI.post(p, filterParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(MyVideoManager.this.LOG_TAG, "Response:" + statusCode);
                Log.d(MyVideoManager.this.LOG_TAG, "Content:" + new String(responseBody));
                String resultString = new String(responseBody);

                try {
                    JSONArray jsonArray = new JSONArray(resultString);
                    // If this is the first page, then we must fetch local content as well
                    // Otherwise, we just return the remote content
                    if (page == 0) {
                        // The remote list becomes the base list that local files are appended to,
                        // so local files appear only once, at the end of the first page.
                        getLocalContent(getVideosFromJsonArray(jsonArray), completion);
                    }
                    else {
                        // Later pages carry remote videos only.
                        completion.done(getVideosFromJsonArray(jsonArray), null);
                    }
                }
                catch (Exception e) {
                    // A malformed response on page 0 still returns the local files, with no
                    // error; on a later page, which never lists them, the error is returned.
                    if (page == 0) {
                        // On page 0 a malformed response still returns the local files, with a
                        // null error.
                        getLocalContent(null, completion);
                    } else {
                        completion.done(null, e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (statusCode == 401) {
                    // A 401 means the token was refused. After a successful refresh the request
                    // restarts through getContent with the retry flag reset. If the refresh fails,
                    // the callback gets null with no error.
                    TokenManager.refreshTokenByAllMeansOrLogOut(new TokenManager.SuccessCallback() {
                        @Override
                        public void done(boolean success, Exception e) {
                            if (success) {
                                getContent(searchedString, page, completion);
                            }
                            else {
                                completion.done(null, null);
                            }
                        }
                    });
                }
                // If we can't reach internet, we return only the local videos
                else if (!Connectivity.hasInternetConnection(GoPro.getContext()) && page == 0){
                    // Offline on page 0 gives only local files and no error. Offline on a later
                    // page falls to the error branch below.
                    getLocalContent(null, completion);
                }
                else if (Connectivity.hasInternetConnection(GoPro.getContext()) && !retried) {
                    // Online with the retry unused, the same request runs once more with the flag
                    // set.
                    getRemoteAndLocalContent(searchedString, page, true, completion);
                }
                else {
                    Log.e(MyVideoManager.this.LOG_TAG, "Response ERROR:" + statusCode);
                    Exception ex = new Exception("Error getting videos", e);
                    ex.printStackTrace();
                    completion.done(null, ex);
                }
            }
        });

    }

    /**
     * Add local videos at the end of the remote videos from API
     * @param remoteVideos remote videos from API.
     */
    protected void getLocalContent(ArrayList<Video> remoteVideos, ContentManagerImplementationCallback completion) {
        // A null list comes from a failed parse or from being offline, so the result is local
        // files only.
        if (remoteVideos == null) {
            remoteVideos = new ArrayList<>();
        }

        File downloadDirectory = new File(MediaDownloadManager.getDownloadDirectory());
        if (downloadDirectory.exists() && downloadDirectory.isDirectory() && downloadDirectory.listFiles() != null) {
            for (File file : downloadDirectory.listFiles()) {
                if (MediaDownloadManager.jsonForFilePath(file.getName()) == null) {
                    // Each LocalVideo built here queues a thumbnail task if its thumbnail file is
                    // missing.
                    remoteVideos.add(new LocalVideo(file.getName()));
                }
            }
        }
        completion.done(remoteVideos, null);
    }

    protected void getOnlyLocalContent(ContentManagerImplementationCallback completion) {
        ArrayList<Video> videos = new ArrayList<>();

        File downloadDirectory = new File(MediaDownloadManager.getDownloadDirectory());
        if (downloadDirectory.exists() && downloadDirectory.isDirectory() && downloadDirectory.listFiles() != null) {
            for (File file : downloadDirectory.listFiles()) {
                String json;
                // Files with stored JSON are rebuilt as Video from it. Invalid JSON is logged and
                // that file is left out of the list.
                if((json = MediaDownloadManager.jsonForFilePath(file.getName())) != null) {
                    try {
                        videos.add(new Video(new JSONObject(json)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    videos.add(new LocalVideo(file.getName()));
                }
            }
        }
        // Always ends with the list, possibly empty, and no error.
        completion.done(videos, null);
    }
}

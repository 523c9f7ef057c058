package com.solsanor.gopro.model;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerImplementationCallback;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.api.GPJSONFilterParams;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.search.SearchCountListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged search over public videos. An optional listener is told the result count for the first
 * page's final outcome; a later page, empty or failed, leaves the shown results alone.
 */
public class SearchVideoManager extends ContentManager {

    private final String LOG_TAG = SearchVideoManager.class.getSimpleName();

    // TODO how can I get the good value
    private int limit = 10;

    private JSONArray sortOrder;
    private int category = 0;

    private GPJSONFilterParams mFilterParams = new GPJSONFilterParams(0);
    private SearchCountListener mSearchCountListener;

    public SearchVideoManager(SearchCountListener listener) {
        this.mSearchCountListener = listener;
        // Pages as large as the limit, so a full page asks for the next one at the right offset.
        setNbObjectPerPage(limit);
    }

    /**
     * Get the list of videos from the jsonArray supplied by the API
     * Returns null if the jsonArray is null.
     * The videos returned by this method are coming from the API and are not local.
     *
     * @throws JSONException
     */
    private ArrayList<Video> getVideosFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Video> videos = new ArrayList<>();

        if (jsonArray == null) {
            videos = null;
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                videos.add(new Video(jsonArray.getJSONObject(i)));
            }
            Log.d(LOG_TAG, "Just retrieved " + videos.size() + " videos from the API");
        }
        return videos;
    }

    @Override
    protected void getContent(final String searchedString, final int page, final ContentManagerImplementationCallback completion) {
        getContent(searchedString, page, false, completion);
    }

    protected void getContent(final String searchedString, final int page, final boolean retried, final ContentManagerImplementationCallback completion) {
        JSONObject filterParams = new JSONObject();
        try {
            // The offset is nbObjectPerPage * page, and the page size is capped at limit. For
            // example, with 10 per page, page 3 starts at 30 and asks for 10.
            filterParams = GPJSONFilterParams.getJSONFilterParams(nbObjectPerPage * page, null, sortOrder, searchedString, Math.min(this.nbObjectPerPage, this.limit));
        }
        catch (JSONException et) {
            completion.done(null, et);
            // Returning here means no request is sent when the filter cannot be built.
            return;
        }

        GPRestAPI.post(Constants.URL_PUBLIC_SEARCH, filterParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(SearchVideoManager.this.LOG_TAG, "Response:" + statusCode);
                Log.d(SearchVideoManager.this.LOG_TAG, "Content:" + new String(responseBody));
                String resultString = new String(responseBody);
                try {
                    JSONArray jsonArray = new JSONArray(resultString);
                    ArrayList<Video> videos = getVideosFromJsonArray(jsonArray);

                    if (mSearchCountListener != null && page == 0) {
                        // The listener gets the size of the first page only, not a total across pages.
                        mSearchCountListener.onSearchResultCount(videos != null ? videos.size():0, searchedString);
                    }

                    completion.done(videos, null);
                }
                catch (Exception e) {
                    if (mSearchCountListener != null && page == 0) {
                        // Any parse failure reports a count of 0 before the error reaches the
                        // caller.
                        mSearchCountListener.onSearchResultCount(0, searchedString);
                    }
                    completion.done(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!retried && Connectivity.hasInternetConnection(GoPro.getContext())) {
                    // One retry when online. The count is reported only on the final outcome, so
                    // the listener hears once per search.
                    getContent(searchedString, page, true, completion);
                }
                else {
                    Log.e(SearchVideoManager.this.LOG_TAG, "Response ERROR:" + statusCode);
                    if (mSearchCountListener != null && page == 0) {
                        mSearchCountListener.onSearchResultCount(0, searchedString);
                    }
                    Exception ex = new Exception("Error getting videos", e);
                    ex.printStackTrace();
                    completion.done(null, ex);
                }
            }
        });

    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setSortOrder(JSONArray sortOrder) {
        // The new order applies from the next getContent call. The array is kept by reference.
        this.sortOrder = sortOrder;
    }
}

/*
 * Fetches videos from the public API in two ways: paged lists for ContentManager, and single
 * videos or batches of videos by key. getContent builds filter parameters from the page, category
 * and sort order, posts them and turns the returned JSON array into Video objects. getVideos
 * starts one detail request per id and joins them with Bolts tasks before calling back. Both
 * request paths retry a failed request once, the paged one only when the device is online.
 */
package com.solsanor.gopro.model;

import android.util.Log;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerImplementationCallback;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.api.GPJSONFilterParams;
import com.solsanor.gopro.api.GPRestAPI;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoManager extends ContentManager {

	private final String LOG_TAG = VideoManager.class.getSimpleName();
	/**
	 * Upper bound on the number of videos asked for in one request; getJSONParams sends the
	 * smaller of this and the page size.
	 */
	protected int limit = 100;
    protected boolean sortLocal;
    private String category = null;
    /**
     * Sort order passed unchanged into the request filter; null until setSortOrder is called.
     */
    protected JSONArray sortOrder;

	// region Instance attribute
    private GPJSONFilterParams mFilterParams = new GPJSONFilterParams(0);
	// endregion

    protected ArrayList<Video> getVideosFromJsonArray(JSONArray jsonArray) throws JSONException {
		ArrayList<Video> result = new ArrayList<>();

		// A null array gives a null result rather than an empty list; any element that is not a
		// JSON object throws JSONException to the caller.
		if (jsonArray == null) {
			result = null;
		} else {
			for (int i = 0; i < jsonArray.length(); i++) {
				Video video = new Video(jsonArray.getJSONObject(i));
				result.add(video);
			}
            Log.d(LOG_TAG, "Just retrieved " + result.size() + " videos from the API");
		}

		return result;
	}

    protected JSONObject getJSONParams(String searchString, int page) throws JSONException {
        // Converts the page index to an offset: with 20 objects per page, page 3 skips 60 videos
        // and asks for min(20, 100) = 20 of them. The search string is not used in the filter.
        int skip = this.nbObjectPerPage * page;

        return GPJSONFilterParams.getJSONFilterParams(skip, this.category, sortOrder, "", Math.min(this.nbObjectPerPage, this.limit));
    }

	@Override
    protected void getContent(final String searchedString, final int page, final ContentManagerImplementationCallback completion) {
        // SEARCH REQUEST
		getContent(searchedString, page, false, completion);
	}

    protected void getContent(final String searchedString, final int page, final boolean retried, final ContentManagerImplementationCallback completion) {
		JSONObject filterParams = new JSONObject();
		try {
			filterParams = getJSONParams(searchedString, page);
        } catch (JSONException e) {
            completion.done(null, e);
        }
        GPRestAPI.post(Constants.URL_PUBLIC_VIDEOS, filterParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		        Log.d(LOG_TAG, "Response:" + statusCode);
		        Log.d(LOG_TAG, "Content:" + new String(response));

                String resultString = new String(response);
                try {
                    // The response body must be a JSON array; a parse error or a malformed element
                    // reaches completion as the error.
                    JSONArray array = new JSONArray(resultString);
                    completion.done(getVideosFromJsonArray(array), null);
                } catch (Exception e) {
                    completion.done(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // One retry only, and only when online; the retried call rebuilds the filter from
                // the same page, so it repeats the identical request.
                if (!retried && Connectivity.hasInternetConnection(GoPro.getContext())) {
                    getContent(searchedString, page, true, completion);
                } else {
                    Log.e(LOG_TAG, "Response ERROR:" + statusCode);

                    Exception exception = new Exception("Error getting videos", e);
                    exception.printStackTrace();
                    completion.done(null, exception);
                }
            }
        });
    }

    /**
     * Sets the category value that getJSONParams puts into the filter of later requests.
     */
    public void setCategoryTitle(String categoryTitle) {
        category = categoryTitle;
    }

    public void setSortOrder(JSONArray sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSortLocal(boolean sortLocal) {
        this.sortLocal = sortLocal;
    }

    public static interface CallbackGetVideosFromIds {
        public void done(List<Video> videos, Exception e);
    }

    public static interface CallbackGetVideoFromId {
        public void done(Video video, Exception e);
    }


    public static void getVideos(ArrayList<String> ids, final CallbackGetVideosFromIds callbackGetVideosFromIds) {
        ArrayList<Task<Video>> tasks = new ArrayList<Task<Video>>();
        // Each fetchVideo call sends its request straight away, so all detail requests are started
        // before any result is awaited.
        for (String id : ids) {
            tasks.add(fetchVideo(id));
        }

        // whenAllResult keeps results in the order of the tasks, so the list matches the order of
        // ids.
        Task.whenAllResult(tasks).continueWith(new Continuation<List<Video>, Object>() {
            @Override
            public Object then(Task<List<Video>> videoList) throws Exception {
                // A failed fetch faults the combined task, which reaches the callback as an error.
                if (videoList != null && !videoList.isFaulted()) {
                    callbackGetVideosFromIds.done(videoList.getResult(), null);
                } else {
                    callbackGetVideosFromIds.done(null, new Exception("Error getting videos"));
                }
                return null;
            }
        });
    }

    private static Task<Video> fetchVideo(String id) {
        // Adapts the callback-style getVideo to a Bolts Task: an error from getVideo faults the
        // task, otherwise the task completes with the video.
        final TaskCompletionSource taskCompletionSource = new TaskCompletionSource<>();
        getVideo(id, new CallbackGetVideoFromId() {
            @Override
            public void done(Video video, Exception e) {
                if (e != null) {
                    taskCompletionSource.setError(e);
                } else {
                    taskCompletionSource.setResult(video);
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    public static void getVideo(final String videoKey, final CallbackGetVideoFromId callbackGetVideoFromId) {
        getVideo(videoKey, callbackGetVideoFromId, false);
    }

    public static void getVideo(final String videoKey, final CallbackGetVideoFromId callbackGetVideoFromId, final boolean retried) {

        JSONObject filterParams = new JSONObject();

        // The key replaces the {key} placeholder in the detail URL, and the body is an empty JSON
        // object.
        GPRestAPI.post(Constants.URL_PUBLIC_VIDEO_DETAIL.replace("{key}", videoKey), filterParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String resultString = new String(response);
                try {
                    // The body is parsed as one JSON object describing a single video.
                    callbackGetVideoFromId.done(new Video(new JSONObject(resultString)), null);
                } catch (Exception e) {
                    callbackGetVideoFromId.done(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Unlike getContent, this retry does not check connectivity: the first failure
                // always triggers one more request, and the second failure reports the error.
                if (retried) {
                    Exception exception = new Exception("Error getting videos", e);
                    exception.printStackTrace();
                    callbackGetVideoFromId.done(null, exception);
                } else {
                    VideoManager.getVideo(videoKey, callbackGetVideoFromId, true);
                }
            }
        });
    }


}

/*
 * Loads the list of video categories from the public category endpoint for the ContentManager
 * paging machinery. getContent posts a language filter, turns the response object into
 * VideoCategory items and hands them, or an error, to the completion callback. A failed request is
 * retried once when the device is online.
 */
package com.solsanor.gopro.model;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerImplementationCallback;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.api.GPRestAPI;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCategoryManager extends ContentManager {

	private final String LOG_TAG = VideoCategoryManager.class.getSimpleName();


	@Override
	protected void getContent(final String searchedString, final int page, final ContentManagerImplementationCallback completion) {
		// Entry point from ContentManager; it starts with retried false so that one retry is still
		// allowed.
		getContent(searchedString, page, false, completion);
	}

	protected void getContent(final String searchedString, final int page, final boolean retried, final ContentManagerImplementationCallback completion) {
        // SEARCH REQUEST
        JSONObject filterParams = null;
        try {
            // Sends French when the device language is "fr" and English for every other language;
            // the search string and page are not used, so every call asks for the same category
            // list.
            filterParams = new JSONObject("{'filter':{'lang':'" + (Locale.getDefault().getLanguage().equals("fr") ? "fr" : "en") + "'}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GPRestAPI.post(Constants.URL_PUBLIC_CATEGORY, filterParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		        Log.d(LOG_TAG, "Response OK:" + statusCode);

                String resultString = new String(response);
                try {
                    JSONObject result = new JSONObject(resultString);
                    ArrayList<VideoCategory> resultArray = getVideosCategoriesFromJsonResult(result);
                    if (resultArray == null) {
                        // A null list means the response held a key whose value was not a JSON
                        // object.
                        completion.done(null, new Exception("No categories"));
                    } else {
                        completion.done(resultArray, null);
                    }
                } catch (Exception e) {
                    completion.done(null, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Retries at most once: the retry passes retried true, so a second failure falls
                // through to the error branch, and with no connection the error is reported at
                // once.
                if (!retried && Connectivity.hasInternetConnection(GoPro.getContext())) {
			        getContent(searchedString, page, true, completion);
                } else {
			        Log.e(LOG_TAG, "Response ERROR:" + statusCode);

                    Exception exception = new Exception("Error getting video categories", e);
                    exception.printStackTrace();
                    completion.done(null, exception);
                }

            }

        });

	}

    private ArrayList<VideoCategory> getVideosCategoriesFromJsonResult(JSONObject result) {
        ArrayList<VideoCategory> resultArray = new ArrayList<>();
        // Each top-level key of the response is taken as a category id and its value as that
        // category's JSON; an empty response object gives an empty list, which is reported as
        // success, not as "No categories".
        Iterator<String> resultKeys = result.keys();
        try {
            while (resultKeys.hasNext()) {
                String id = resultKeys.next();
                JSONObject jsonCategory = result.getJSONObject(id);

                resultArray.add(new VideoCategory(id, jsonCategory));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultArray = null;
        }

        return resultArray;
    }


}

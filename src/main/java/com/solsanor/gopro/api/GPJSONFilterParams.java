/*
 * Builds the JSON request body for paged video queries and keeps a static table of three sort
 * choices. The static factories create an instance, set its start, limit, order and search text,
 * and return what getAsJSONObject builds. Sort arrays are looked up by resource id through
 * getSortingOptionForKey. The table is filled on first lookup and shared by all callers.
 */
package com.solsanor.gopro.api;

import com.solsanor.gopro.R;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPJSONFilterParams extends JSONObject {
    private int limit = 100;
    private boolean shuffle = false;
    private int start = 0;
    private String searchString = "";
    final String START_PARAM ="start";
    final String LIMIT_PARAM ="limit";
    final String SHUFFLE_PARAM ="suffle";
    final String ORDER_PARAM = "order";
    final String FILTER_PARAM = "filter";
    final String QUERY_STRING = "query_string";

    /**
     * Each key is a string resource id, which getAvailableSortingOptions hands out and
     * getSortingOptionForKey maps back to a JSON order array.
     */
    public static final int ORDER_MOST_WATCHED = R.string.filter_mostWatched;
    public static final int ORDER_MOST_LIKED = R.string.filter_mostLiked;
    public static final int ORDER_RECENTLY_ADDED = R.string.filter_mostRecentlyAdded;

    private JSONArray order;
    /**
     * Insertion-ordered, so getAvailableSortingOptions lists most watched, most liked, then
     * recently added.
     */
    private static LinkedHashMap<Integer, JSONArray> availableSortingOptions = new LinkedHashMap<Integer, JSONArray>();

    //region init sortingOptions
    private static void initSortingOptions() throws JSONException {
        // Filled only while empty, so the three arrays are parsed once; each holds one object
        // naming a field with DESC.
        if (availableSortingOptions.size() <=0) {
            try {
                availableSortingOptions.put(ORDER_MOST_WATCHED, new JSONArray("[{\"views\":\"DESC\"}]"));
                availableSortingOptions.put(ORDER_MOST_LIKED, new JSONArray("[{\"likes\":\"DESC\"}]"));
                availableSortingOptions.put(ORDER_RECENTLY_ADDED, new JSONArray("[{\"date\":\"DESC\"}]"));
            } catch (JSONException e) {
                throw e;
            }
        }
    }
    //endregion
    public static int[] getAvailableSortingOptions() {
        // A parse failure is only printed, and the result then has as many entries as the map
        // already holds.
        try {
            initSortingOptions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int[] results = new int[availableSortingOptions.size()];

        int i = 0;
        for(int key : availableSortingOptions.keySet()) {
            results[i++] = key;
        }

        return  results;
    }

    public static JSONArray getSortingOptionForKey(int key) {
        try {
            initSortingOptions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null for a key not in the table.
        return availableSortingOptions.get(key);
    }

    public static JSONObject getJSONFilterParams(int startIndex, String category, JSONArray sortOptions, String searchString, int limit) throws JSONException {
        GPJSONFilterParams filter = null;
        try {
            filter = new GPJSONFilterParams(startIndex);
            filter.limit = limit;
            // A null array keeps the constructor's views-descending order.
            if (sortOptions != null) {
                filter.order = sortOptions;
            }
            filter.searchString = searchString;
            // With searchString "surf" and category "sports" the query becomes "surf&sports"; an
            // empty or null category leaves it as given.
            if (category != null && !category.isEmpty()) {
                // The category is appended to the query string
                filter.searchString = filter.searchString + "&" + category;
            }
            return filter.getAsJSONObject();
        } catch (JSONException e) {
            throw e;
        }
    }


    public static JSONObject getJSONFilterParamsWithStart(int start, int number) throws JSONException {

        GPJSONFilterParams filter = null;

        try {
            filter = new GPJSONFilterParams(start);
            filter.limit = number;

            return filter.getAsJSONObject();
        } catch (JSONException e) {
            throw e;
        }
    }

    public GPJSONFilterParams(int start) {
        super();
        this.start = start;

        try {
            // org.json parsing is lenient and accepts the single quotes; this default equals the
            // most-watched entry.
            this.order = new JSONArray("[{'views':'DESC'}]");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAsJSONObject() throws JSONException {
        try {
            JSONObject filterObject = new JSONObject();
            JSONObject params = new JSONObject();
            params.put(START_PARAM, this.start);
            params.put(LIMIT_PARAM, this.limit);

            // Only the first element of the order array is sent, e.g. {"views":"DESC"}. A null
            // order reaches put as a null value, which org.json treats as removing the key, so no
            // order is sent.
            if (this.order != null)
                params.put(ORDER_PARAM, this.order.get(0));
            else
                params.put(ORDER_PARAM, this.order);

            // The query is added only when non-empty, so a blank search sends no query_string at
            // all.
            if (this.searchString != null && !this.searchString.isEmpty()) {
                params.put(QUERY_STRING, this.searchString);
            } else if (this.searchString !=null && !this.searchString.isEmpty()) {
                filterObject.put(QUERY_STRING, this.searchString);
            }

            // The result has the shape {"filter":{start, limit, order, query_string},
            // "filterview":{...}}; the instance's own JSONObject content stays empty and is not
            // part of it.
            filterObject.put(this.FILTER_PARAM, params);
            // The same field list, each field flagged 1 with the presets fields nested, is parsed
            // anew on every call.
            JSONObject filterView = new JSONObject("{'creation_date':1, 'title':1, 'key':1, 'description':1, 'duration':1, 'likes':1, 'views':1, 'copyright':1, 'thumb_link':1, 'thumb_equi_link':1, 'presets':{'displayName':1, 'url':1, 'bitrate':1}}");
            filterObject.put("filterview", filterView);

            return filterObject;

        } catch (JSONException e) {
            throw e;
        }
    }
}

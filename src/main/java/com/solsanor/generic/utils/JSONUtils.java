/*
 * Reads a string or int from a JSONObject, catching JSONException so that a missing key or wrong
 * type yields null or 0 instead of throwing.
 */
package com.solsanor.generic.utils;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Not-crashing JSONObject wrapper
 * */
public class JSONUtils {
    public static String getString(JSONObject json, String key) {
        String value = null;
        try {
            value = json.getString(key);
        } catch (JSONException e) {
            // we don't care
        }

        return value;
    }

    /**
     * A stored 0 and a missing key both return 0; a null json still throws NullPointerException,
     * which is not caught.
     */
    public static int getInt(JSONObject json, String key) {
        int value = 0;
        try {
            value = json.getInt(key);
        } catch (JSONException e) {
            // we don't care
        }

        return value;
    }
}

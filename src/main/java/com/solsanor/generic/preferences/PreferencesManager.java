/*
 * Wraps a Context so callers can fetch the app's default SharedPreferences; the Context is kept
 * for the object's lifetime and handed to PreferenceManager on every getPreferences call.
 */
package com.solsanor.generic.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManager {

    private Context mContext;

    public PreferencesManager(Context context) {
        this.mContext = context;
    }

    /**
     * Gets default shared preferences.
     * @see android.preference.PreferenceManager#getDefaultSharedPreferences(android.content.Context)
     * @return SharedPreferences {@link android.content.SharedPreferences}.
     */
    public SharedPreferences getPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(this.mContext);
    }
}

package com.solsanor.generic.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;

import com.solsanor.generic.preferences.PreferencesManager;

/**
 * This is a generic activity, to be used as super class
 *
 */
public class LBActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate; the shared-pref helpers below throw NullPointerException if called
     * before it.
     */
    PreferencesManager mPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferencesManager = new PreferencesManager(this);

    }

    /**
     * Method allowing a string to be set in the shared prefs
     */
    protected void setInSharedPrefs(String key, String value) {
        SharedPreferences mSharedPreferences = mPreferencesManager.getPreferences();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its success result is not checked.
        editor.commit();
    }

    /**
     * Method allowing a boolean to be set in the shared prefs
     */
    protected void setInSharedPrefs(String key, boolean value) {
        SharedPreferences mSharedPreferences = mPreferencesManager.getPreferences();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Method allowing an int to be set in the shared prefs
     */
    protected void setInSharedPrefs(String key, int value) {
        SharedPreferences mSharedPreferences = mPreferencesManager.getPreferences();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Method allowing a string to be retrieved from the shared prefs
     */
    protected String getFromSharedPrefs(String key, String defaultString) {
        SharedPreferences mSharedPreferences = mPreferencesManager.getPreferences();
        // A missing key gets the default written to storage, so later reads agree even if they
        // pass a different default. The int and boolean getters do the same.
        if (!mSharedPreferences.contains(key)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, defaultString);
            editor.commit();
        }
        // getString throws ClassCastException if the key holds a value of another type.
        return mSharedPreferences.getString(key, defaultString);
    }


    /**
     * Method allowing a boolean to be retrieved from the shared prefs
     */
    protected boolean getFromSharedPrefs(String key, boolean defaultBool) {
        SharedPreferences mSharedPreferences = mPreferencesManager.getPreferences();
        if (!mSharedPreferences.contains(key)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(key, defaultBool);
            editor.commit();
        }
        return mSharedPreferences.getBoolean(key, defaultBool);
    }

    /**
     * Method allowing an int to be retrieved from the shared prefs
     */
    protected int getFromSharedPrefs(String key, int defaultInt) {
        SharedPreferences mSharedPreferences = mPreferencesManager.getPreferences();
        if (!mSharedPreferences.contains(key)) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(key, defaultInt);
            editor.commit();
        }
        return mSharedPreferences.getInt(key, defaultInt);
    }

    /**
     * Method to call for hiding android's keyboard
     */
    public void hideSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while an editor is accepting text; flag 0 requests no
        // special behaviour.
        if (mgr.isAcceptingText()) {
            mgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}

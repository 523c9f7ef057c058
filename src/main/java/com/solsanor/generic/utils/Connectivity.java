/*
 * Asks the system ConnectivityManager on every call and keeps no state, so the answer is never
 * cached.
 */
package com.solsanor.generic.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public class Connectivity {

    /**
     * True when the active network is connected.
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null here, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}

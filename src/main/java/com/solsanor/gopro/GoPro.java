/*
 * Application subclass that stores the application context in a static field for getContext and
 * starts the local video watch. It also registers a connectivity receiver for the life of the
 * process.
 */
package com.solsanor.gopro;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.solsanor.generic.utils.ConnectionChangeReceiver;

import com.solsanor.gopro.model.LocalVideoManager;

public class GoPro extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The field is static, so getContext returns null until this onCreate has run.
        GoPro.context = getApplicationContext();
        LocalVideoManager.getInstance().startWatch();
        // Connectivity changes reach a receiver registered at run time, not one in the manifest.
        registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static Context getContext() {
        return context;
    }

}

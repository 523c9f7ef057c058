package com.solsanor.gopro;

import android.app.Application;
import android.content.Context;

import com.solsanor.gopro.model.LocalVideoManager;

public class GoPro extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so static code can reach a Context. It is null until onCreate has run.
        GoPro.context = getApplicationContext();
        // Watching local videos starts once per process.
        LocalVideoManager.getInstance().startWatch();
    }

    public static Context getContext() {
        return context;
    }

}

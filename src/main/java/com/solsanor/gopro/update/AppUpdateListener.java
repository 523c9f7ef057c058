package com.solsanor.gopro.update;

import android.app.Activity;

import com.solsanor.generic.utils.DispatchListener;

/**
 * Listens, for the update screen, for the event saying that no update is needed any more, and
 * then closes that screen.
 */
public class AppUpdateListener implements DispatchListener {

    public static final String EVENT_UPDATE_NOT_REQUIRED = "update_not_required";

    private Activity mActivity;

    public AppUpdateListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onEvent(String event) {
        if (EVENT_UPDATE_NOT_REQUIRED.equals(event)) {
            mActivity.finish();
        }
    }
}

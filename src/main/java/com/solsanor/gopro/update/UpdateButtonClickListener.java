package com.solsanor.gopro.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.solsanor.gopro.BuildConfig;

/**
 * Opens this application's page in the store app, or on the store's web site when no store app
 * handles the market link.
 */
public class UpdateButtonClickListener implements View.OnClickListener {

    private Context mContext;

    public UpdateButtonClickListener(Context context) {
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)));
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID)));
        }
    }
}

/*
 * Base activity for the app's screens. It applies the app theme and Calligraphy font wrapping
 * before any view is inflated. Each setContentView then looks up an optional toolbar and loading
 * overlay in the new layout. setTitle, startLoading and stopLoading work through those lookups,
 * and do nothing where a layout lacks the view. showLoadingError offers a dialog whose retry
 * action belongs to the caller.
 */
package com.solsanor.gopro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.solsanor.generic.activity.LBActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GPActivity extends LBActivity {
    /**
     * Preference keys that SplashScreen reads to choose between onboarding and the main screen.
     */
    protected final String PREFERENCE_KEY_ONBOARDING_COMPLETE = "ONBOARDING_COMPLETE";
    protected final String PREFERENCE_KEY_ALWAYS_SHOW_ONBOARDING = "pref_key_always_show_onboarding";
    private Toolbar mToolbar;
    private TextView mTitle;
    private View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any inflation, or the views
        // will not pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // These lookups need the layout that super has just inflated. If a later layout lacks the
        // views, the fields keep their earlier values.
        setUpToolbar();
        setUpLoadingView();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The framework title is blanked. The text goes to the toolbar's own title view when one
        // was found, and otherwise to the support action bar.
        super.setTitle("");

        if (mTitle != null) {
            mTitle.setText(title);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public TextView getTitleView() {
        return mTitle;
    }

    /**
     * Only a found view is stored. A missing one leaves the previous reference, or null.
     */
    protected void setUpLoadingView() {
        View loadingView = this.findViewById(R.id.loading_view);
        if (loadingView != null) {
            mLoadingView = loadingView;
        }
    }

    public void startLoading() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void stopLoading() {
        // The visibility check keeps repeated calls from replaying the fade-out.
        if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_out));
            // INVISIBLE rather than GONE, so the overlay keeps its layout space.
            mLoadingView.setVisibility(View.INVISIBLE);
        }
    }

    protected void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            mToolbar = toolbar;
            setSupportActionBar(mToolbar);
            // setSupportActionBar on the previous line is what makes getSupportActionBar non-null
            // here.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_button);
            mTitle = (TextView) mToolbar.findViewById(R.id.title);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Log.d(this.getClass().getName(), "Attach Base Context START");
        // Wrapping the base context lets Calligraphy apply custom fonts to the views inflated in
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Log.d(this.getClass().getName(), "Attach Base Context DONE");
    }

    public void showLoadingError(Exception e, DialogInterface.OnClickListener onRetryClick) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_PopupOverlay);

        // Set title
        alertDialogBuilder.setTitle(R.string.noInternet_title);
        // Set dialog message
        alertDialogBuilder.setMessage(R.string.noInternet_subtitle);
        // Quit dismisses the dialog and then leaves through the normal back handling. Retry runs
        // the caller's listener.
        alertDialogBuilder.setNegativeButton(R.string.android_action_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            GPActivity.this.onBackPressed();
            }
        });
        alertDialogBuilder.setPositiveButton(R.string.android_action_retry, onRetryClick);

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }
}

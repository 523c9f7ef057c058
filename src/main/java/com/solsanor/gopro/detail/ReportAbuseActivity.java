/*
 * Collects an email and a description and reports a video for abuse through StatManager. onCreate
 * reads the video id from the intent and wires both fields to afterTextChanged. For a logged-in
 * user it fills the email and opens the keyboard on the description. The report menu item stays
 * disabled until both fields have text. Choosing it checks the email format and shows an error
 * dialog on failure. Otherwise it sends the report, then closes the screen on success or shows an
 * error whose wording depends on connectivity.
 */
package com.solsanor.gopro.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solsanor.generic.utils.Connectivity;
import com.solsanor.generic.utils.StringUtils;
import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;
import com.solsanor.gopro.model.StatManager;
import com.solsanor.gopro.model.UserManager;

public class ReportAbuseActivity extends GPActivity implements TextWatcher {

    public static final String REPORT_VIDEO_EXTRA = "REPORT_VIDEO_EXTRA";

    private EditText mEmailText;
    private EditText mDescriptionText;
    private MenuItem mReportMenuItem;
    /**
     * Stays null when the intent carries no REPORT_VIDEO_EXTRA, and is then passed to StatManager
     * as null.
     */
    private String mVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.reportAbuse_title);

        if (getIntent().getStringExtra(REPORT_VIDEO_EXTRA) != null)
            mVideoId = getIntent().getStringExtra(REPORT_VIDEO_EXTRA);
        mEmailText = (EditText) findViewById(R.id.email);
        mDescriptionText = (EditText) findViewById(R.id.description);

        // Registered before the setText below, so prefilling the email already runs
        // afterTextChanged; mReportMenuItem is still null at that point, which is why that method
        // checks it.
        mEmailText.addTextChangedListener(this);
        mDescriptionText.addTextChangedListener(this);

        if (UserManager.getInstance().isUserLoggedIn) {
            mEmailText.setText(UserManager.getInstance().getEmail());
            mDescriptionText.requestFocus();
            InputMethodManager inputMethodManager=(InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard for the focused description field without the user
            // tapping it.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        stopLoading();
    }

    private void reportAbuse() {
        // The keyboard is hidden before validation; the error dialog's OK handler reopens it on
        // the email field.
        hideSoftKeyboard();

        if (!StringUtils.isEmailValid(mEmailText.getText().toString())) {
            // Not cancelable, so only OK dismisses it and puts focus back on the email field.
            new AlertDialog.Builder(ReportAbuseActivity.this, R.style.AppTheme_PopupOverlay)
                    .setTitle(R.string.common_error_title)
                    .setMessage(R.string.login_invalideEmailErrorMessage)
                    .setPositiveButton(R.string.android_common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mEmailText.requestFocus();
                            InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }

        // Loading starts only once the email passes; the callback stops it first on both outcomes.
        startLoading();
        StatManager.getInstance().reportAbuse(mVideoId, mEmailText.getText().toString(), mDescriptionText.getText().toString(), new StatManager.CallbackReportAbuse() {
            @Override
            public void done(boolean valid, Exception e) {
                stopLoading();

                // Only valid decides the outcome; e is not read. Connectivity is checked when the
                // reply arrives. The no-internet text is chosen when offline, the generic error
                // text otherwise.
                boolean error = !valid;
                if (error) {
                    new AlertDialog.Builder(ReportAbuseActivity.this, R.style.AppTheme_PopupOverlay)
                            .setTitle(R.string.common_error_title)
                            .setMessage(Connectivity.hasInternetConnection(ReportAbuseActivity.this) ?
                                            R.string.common_error_description : R.string.noInternet_subtitle)
                            .setPositiveButton(R.string.android_common_ok, null)
                            .show();

                } else {
                    // On success the screen closes through onBackPressed, which hides the keyboard
                    // and finishes.
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_report, menu);
        mReportMenuItem = menu.findItem(R.id.action_report);
        // Enabled only while both fields have text, as afterTextChanged keeps it; text restored
        // before the menu was built counts too.
        afterTextChanged(null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including unhandled ones, is reported as handled because the method always
        // returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_report:
                reportAbuse();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The editable argument is ignored and both fields are read directly, which lets
        // onCreateOptionsMenu pass null.
        if (mReportMenuItem != null) {
            mReportMenuItem.setEnabled(!mEmailText.getText().toString().isEmpty() && !mDescriptionText.getText().toString().isEmpty());
        }
    }
}

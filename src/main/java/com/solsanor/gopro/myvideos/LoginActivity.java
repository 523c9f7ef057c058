/*
 * Sign-in screen that checks the email and password fields, calls UserManager to log in, and
 * closes itself when login succeeds. Every way out, whether back, up or a successful login, goes
 * through closeActivity, which sets RESULT_OK and then finishes with the exit transition.
 * Validation and login failures are shown in non-cancelable dialogs whose OK button puts focus
 * back on the field at fault and forces the soft keyboard open.
 */
package com.solsanor.gopro.myvideos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solsanor.generic.utils.StringUtils;
import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;
import com.solsanor.gopro.model.Token;
import com.solsanor.gopro.model.TokenManager;
import com.solsanor.gopro.model.UserManager;

public class LoginActivity extends GPActivity implements View.OnClickListener {
	private EditText mEmailText;
	private EditText mPasswordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCompat.postponeEnterTransition(this);
		this.setContentView(R.layout.activity_login);

		// ActionBar implementation
		if (getSupportActionBar() != null) {
			// Shows the up arrow; its click reaches onOptionsItemSelected or onSupportNavigateUp,
			// and both close the screen.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); //add back button
			this.setTitle(R.string.userLogin_signInButton);
		}


		findViewById(R.id.signin).setOnClickListener(this);
		findViewById(R.id.forgot_password).setOnClickListener(this);
		mEmailText = (EditText) findViewById(R.id.email);
		if (mEmailText != null) {
			// Hints are upper-cased copies of the string resources.
			mEmailText.setHint(this.getString(R.string.userLogin_emailPlaceholder).toUpperCase());
		}

		mPasswordText = (EditText) findViewById(R.id.password);
		if (mPasswordText != null)
			mPasswordText.setHint(this.getString(R.string.userLogin_epasswordPlaceholder).toUpperCase());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.closeActivity();
				break;
		}
		// Returns true for every item, so menu items other than home are consumed with no action.
		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.closeActivity();
		return true;
	}

	@Override
	public void onBackPressed() {
		this.closeActivity();
	}

	private void closeActivity() {
		// RESULT_OK is set on every exit, so the caller receives the same result code whether or
		// not the user signed in.
		this.setResult(RESULT_OK);
		ActivityCompat.finishAfterTransition(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forgot_password:
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Opens the forgot-password URL from resources in whichever app handles
				// ACTION_VIEW for it.
				i.setData(Uri.parse(getString(R.string.forgot_password_url)));
				this.startActivity(i);
				break;

			case R.id.signin:
				// Checks run in order: email, then password, then login; only the first failing
				// check shows a dialog.
				this.hideSoftKeyboard();
				// Checks the email address is valid
				if (mEmailText.getText().toString().isEmpty() || !StringUtils.isEmailValid(mEmailText.getText().toString())) {
					// Alert invalid email address.
					new AlertDialog.Builder(LoginActivity.this, R.style.AppTheme_PopupOverlay)
							.setTitle(R.string.login_errorTitle)
							.setMessage(R.string.login_invalideEmailErrorMessage)
							.setNegativeButton(R.string.android_common_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Returning focus to the email field and forcing the keyboard
									// open lets the user correct the address straight away.
									mEmailText.requestFocus();
									((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
								}
							})
							.setCancelable(false)
							.show();
				} else {
					// Checks password is valid
					if (mPasswordText.getText().toString().isEmpty()) {
						// Alert invalid password.
						new AlertDialog.Builder(LoginActivity.this, R.style.AppTheme_PopupOverlay)
								.setTitle(R.string.login_errorTitle)
								.setMessage(R.string.login_passwordIsMissing)
								.setNegativeButton(R.string.android_common_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										mPasswordText.requestFocus();
										((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
									}
								})
								.setCancelable(false)
								.show();
					} else {// Try to log in
						this.startLoading();
						UserManager.getInstance().login(mEmailText.getText().toString(), mPasswordText.getText().toString(), new TokenManager.TokenCallback() {
							@Override
							public void done(Token token, boolean succeed, Exception exception, int status) {
								// Loading started before the login call is ended first in the
								// callback, so it stops on success and on failure alike.
								LoginActivity.this.stopLoading();
								if (succeed) {
									// Success leaves through onBackPressed, which ends in
									// closeActivity.
									LoginActivity.this.onBackPressed();
								} else {
									// Status 401 is shown as a login-failed message that refocuses
									// the email field; any other failure shows the exception's own
									// localized message in a dismissible dialog.
									if (status == 401) {
										// Alert login failed.
										new AlertDialog.Builder(LoginActivity.this, R.style.AppTheme_PopupOverlay)
												.setTitle(R.string.login_errorTitle)
												.setMessage(R.string.login_loginFailedMessage)
												.setNegativeButton(R.string.android_common_ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														mEmailText.requestFocus();
														((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
													}
												})
												.setCancelable(false)
												.show();
									} else {
										new AlertDialog.Builder(LoginActivity.this, R.style.AppTheme_PopupOverlay)
												.setMessage(exception.getLocalizedMessage())
												.setNegativeButton(R.string.android_common_ok, null)
												.show();
									}
								}
							}
						});
					}
				}
				break;
		}
	}
}

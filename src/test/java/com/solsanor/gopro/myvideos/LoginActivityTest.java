/*
 * Builds a LoginActivity after starting the server and logging out, then drives it through signIn.
 * signIn types into the email and password fields, taps sign in, and waits until either a dialog
 * appears or the activity finishes. ShadowDialog.reset runs before each tap, so the latest dialog
 * belongs to that attempt and null means none was shown. One test checks what a successful sign-in
 * stores; the other checks the message for each rejected input and the forgot-password link.
 */
package com.solsanor.gopro.myvideos;

import android.app.Dialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.model.TokenManager;
import com.solsanor.gopro.model.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7: the sign-in screen's dialogs, and a sign-in against the server that keeps the token, user
 * id and credentials (encrypted) and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // UserManager is a shared instance, so this clears any user left by an earlier test.
        UserManager.getInstance().logout();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        UserManager.getInstance().logout();
    }

    /** Fills the fields, taps sign in; returns the message of the dialog shown, if any. */
    private String signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Without the reset, a dialog from an earlier call would be read as this attempt's.
        ShadowDialog.reset();
        activity.findViewById(R.id.signin).performClick();
        // Either outcome ends the wait; the result is ignored, so a timeout yields null rather
        // than failing here.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null || activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read from the dialog's standard android.R.id.message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rightCredentialsSignInAndAreKeptEncrypted() {
        assertEquals(null, signIn("demo@example.com", "demo1234"));
        assertTrue(activity.isFinishing());
        assertTrue(UserManager.getInstance().isUserLoggedIn);
        assertEquals("u1", UserManager.getInstance().getUserId());
        assertEquals("demo@example.com", UserManager.getInstance().getEmail());
        String token = PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString("preferences_user_token", "");
        String password = PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString("preferences_user", "");
        // The stored token must not contain the access token in plain form.
        assertFalse(token.contains(TokenManager.currentUserToken().accessToken));
        // The stored credential decrypts back to the typed password, while the stored text itself
        // does not contain it.
        assertEquals("demo1234", TokenManager.decryptString(password));
        assertFalse(password.contains("demo1234"));
    }

    @Test
    public void badInputAndWrongCredentialsGiveTheirDialogs() {
        // An empty email, one with no dot after the @, and one with no @ each give the
        // invalid-email message.
        assertEquals(activity.getString(R.string.login_invalideEmailErrorMessage), signIn("", "demo1234"));
        assertEquals(activity.getString(R.string.login_invalideEmailErrorMessage), signIn("demo@example", "demo1234"));
        assertEquals(activity.getString(R.string.login_invalideEmailErrorMessage), signIn("demo example.com", "demo1234"));
        // A valid email with an empty password gives the missing-password message.
        assertEquals(activity.getString(R.string.login_passwordIsMissing), signIn("demo@example.com", ""));
        // Well-formed but wrong credentials are refused by the server, and the screen stays open
        // and signed out.
        assertEquals(activity.getString(R.string.login_loginFailedMessage), signIn("demo@example.com", "wrong"));
        assertFalse(activity.isFinishing());
        assertFalse(UserManager.getInstance().isUserLoggedIn);

        activity.findViewById(R.id.forgot_password).performClick();
        // The forgot-password link starts an activity whose data is the forgot_password_url
        // string.
        assertEquals(activity.getString(R.string.forgot_password_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

/*
 * Robolectric tests that drive the video details screen and the report screen against the
 * StubServer, which TestSupport.server() resets and points the app's base URL at before anything
 * opens. Every check of network-filled state goes through TestSupport.await, which pumps the main
 * looper until the answer has reached the views. The browse test opens screens from https deep
 * links, so the video key travels only in the URI path. The report test fills the form through
 * fill, sends it through send and then reads the server's recorded reports to confirm what
 * arrived.
 */
package com.solsanor.gopro.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.stubserver.StubServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 (browse part): a deep link fetches the video: metadata and thumbnail; share opens the chooser
 * and counts on the server; an unknown key's dialog retries. J10: the report link's screen waits for
 * both fields (also when turned with both filled), refuses an invalid email, sends to the server
 * and closes, or shows the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsBrowseTest {

    /**
     * Reads what a TextView currently shows; called inside await lambdas, so it is polled until
     * the network answer has filled the view.
     */
    private static String text(VideoDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads k01's share count from the server's own record rather than from the screen, so it
     * proves the share reached the server. The JSONException is rethrown unchecked because this
     * runs inside a BooleanSupplier, which cannot throw checked exceptions.
     */
    private static int shares(StubServer server) {
        try {
            return server.video("k01").getInt("shares");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a VIEW intent whose only carrier of the key is the last path segment of the link, so
     * the screen must take the key from the URI; setup() runs the activity through create, start
     * and resume.
     */
    private static VideoDetailsActivity open(String key) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vr.staging.video.example/video/" + key));
        return Robolectric.buildActivity(VideoDetailsActivity.class, link).setup().get();
    }

    /**
     * Sets both report fields at once; the tests use it to move the report action between its
     * disabled and enabled states.
     */
    private static void fill(ReportAbuseActivity activity, String email, String description) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.description)).setText(description);
    }

    /** Sends the form; "closed" or the message of the dialog it gives. */
    private static String send(ReportAbuseActivity activity, String email) {
        fill(activity, email, "Stolen footage");
        // The dialog shown before the tap is kept so that the wait below can tell a new dialog
        // from one a previous send left on screen; without it a second send would return at once
        // with the stale message.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_report);
        // Stops waiting on either outcome: the activity finishing means the report went through,
        // and a different latest dialog means it was refused.
        TestSupport.await(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != before);
        return activity.isFinishing() ? "closed" : ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deepLinkShowsVideoSharesAndRetriesAfterError() throws Exception {
        // Must come before the screen opens, so that the screen's fetch goes to a freshly reset
        // server.
        StubServer server = TestSupport.server();
        VideoDetailsActivity activity = open("k01");
        assertTrue(TestSupport.await(() -> text(activity, R.id.video_title).equals("Surfing the Reef")));
        assertEquals("Ride a reef break with the camera on the board.", text(activity, R.id.video_description));
        // Joins the view count, the like count and the date label into one string, so a single
        // assert checks all three views.
        assertEquals("412 38 Uploaded 3/14/17", text(activity, R.id.number_of_views_text) + " " + text(activity, R.id.like_button) + " " + text(activity, R.id.video_date));
        ImageView thumbnail = activity.findViewById(R.id.video_thumbnail);
        // The thumbnail is loaded asynchronously, so the test waits until the ImageView has a
        // drawable.
        assertTrue(TestSupport.await(() -> thumbnail.getDrawable() != null));

        activity.findViewById(R.id.share_button).performClick();
        // The share tap starts a chooser, and the intent that actually carries the text sits
        // inside its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch Surfing the Reef\nhttps://vr.staging.video.example/video/k01", send.getStringExtra(Intent.EXTRA_TEXT));
        // Expecting exactly 1 depends on server() having reset k01's counts at the start of the
        // test; one share tap adds one.
        assertTrue(TestSupport.await(() -> shares(server) == 1));
        activity.findViewById(R.id.report_abuse).performClick();
        assertEquals("k01", shadowOf(activity).getNextStartedActivity().getStringExtra("REPORT_VIDEO_EXTRA"));

        // An unknown key; only the dialog it produces is checked, so the activity itself is not
        // kept.
        open("nope");
        assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This video does not exist.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button is tapped, a retry that fails again shows a new dialog, so the
        // wait requires a dialog other than the first one that is also showing.
        assertTrue(TestSupport.await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void reportAbuseNeedsBothFieldsAndReachesServer() throws Exception {
        StubServer server = TestSupport.server();
        // Built through a controller so that the same screen can be recreated below.
        ActivityController<ReportAbuseActivity> controller = Robolectric.buildActivity(ReportAbuseActivity.class, new Intent().putExtra("REPORT_VIDEO_EXTRA", "k03")).setup();
        ReportAbuseActivity activity = controller.get();
        MenuItem report = activity.getToolbar().getMenu().findItem(R.id.action_report);
        // With both fields empty the action starts out disabled, and an email alone is still not
        // enough.
        assertFalse(report.isEnabled());
        fill(activity, "viewer@example.com", "");
        assertFalse(report.isEnabled());
        fill(activity, "viewer@example.com", "Stolen footage");
        assertTrue(report.isEnabled());
        // Turned, the screen gets its fields' text back, and the action stays enabled.
        activity = controller.recreate().get();
        // recreate() returns a new activity instance, so the menu item is looked up again on that
        // instance.
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.action_report).isEnabled());

        assertEquals("Please enter a valid email address.", send(activity, "viewer-at-example"));
        // The invalid email is rejected before anything is sent, so the server has recorded no
        // report.
        assertTrue(server.reports().isEmpty());
        assertEquals("closed", send(activity, "viewer@example.com"));
        // The server records the body with the keys key, email and desc, and this video's key
        // comes from the intent extra.
        assertEquals("{\"key\":\"k03\",\"email\":\"viewer@example.com\",\"desc\":\"Stolen footage\"}", server.reports().get(0).toString());

        ReportAbuseActivity refused = Robolectric.buildActivity(ReportAbuseActivity.class, new Intent().putExtra("REPORT_VIDEO_EXTRA", "gone")).setup().get();
        // The server refuses key "gone", so the screen stays open and shows the generic error; the
        // report count stays at the 1 from the earlier send.
        assertEquals("Something went wrong. Please try again.", send(refused, "viewer@example.com"));
        assertEquals(1, server.reports().size());
    }
}

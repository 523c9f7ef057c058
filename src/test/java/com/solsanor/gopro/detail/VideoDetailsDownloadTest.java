/*
 * Robolectric tests of downloading from the video details screen, run against a freshly reset
 * StubServer with storage permissions granted and a user signed in before each test. The details
 * field holds the screen under test, and the helpers downloadQuality, answer and buttonText all
 * act on it, so each test must set it first. The first test reaches the details screen the way a
 * user does, by tapping the first item of the My media grid; it then follows one download through
 * the details screen, the grid item and the manager's private listener map. The second test builds
 * the details intent by hand, with a preset pointing at heldUrl, so that the download stays at
 * half until it is cancelled. tearDown destroys every screen opened through TestSupport.open and
 * signs the user out.
 */
package com.solsanor.gopro.detail;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.download.MediaDownloadManagerTest;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 (download part): details opened from My media download the chosen preset with progress, and
 * cancel and delete ask first; the My media grid item follows, with one listener however often it
 * is redrawn; the downloaded video plays from its file.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsDownloadTest {
    private StubServer server;
    /**
     * Set by each test before any helper runs; the helpers read their views from it.
     */
    private VideoDetailsActivity details;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Both storage permissions are granted to the application before any screen opens, so the
        // tests never hit a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        UserManager.getInstance().logout();
    }

    /**
     * The download button's label carries the download state that the tests check: "Download",
     * "Cancel" or "Delete".
     */
    private String buttonText() {
        return ((Button) details.findViewById(R.id.download_button)).getText().toString();
    }

    /** Taps Download and picks a row of the quality dialog; returns the rows it listed. */
    private List<String> downloadQuality(int row) {
        // The tap opens a MaterialDialog list; the row titles are collected before the click,
        // because the click dismisses the dialog.
        details.findViewById(R.id.download_button).performClick();
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        // The row's view is built through the adapter so that performItemClick gets a real view,
        // and row is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return titles;
    }

    /** Taps the download button and answers its question; returns the question. */
    private String answer(int which) {
        // In the Cancel or Delete state the button asks for confirmation with an AlertDialog;
        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE.
        details.findViewById(R.id.download_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(which).performClick();
        // Gives the effect of the answer 100 ms of looper time to reach the views before the
        // caller checks them.
        TestSupport.settle(100);
        return message;
    }

    @SuppressWarnings("unchecked")
    private static int listeners(String url) throws Exception {
        // Reads MediaDownloadManager's private static listener map by reflection and counts the
        // listeners registered under one URL.
        Field listeners = MediaDownloadManager.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        return ((Map<String, List<?>>) listeners.get(null)).get(url).size();
    }

    @Test
    public void downloadFromMyMediaPlaysFromTheFileUntilDeleted() throws Exception {
        // Opened through TestSupport.open, with no intent, so that tearDown's closeScreens
        // destroys it.
        MainActivity main = TestSupport.open(MainActivity.class, null);
        // Selects the drawer item at index 2 directly, without opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(2));
        // Lets the fragment change and its list request run before the grid is looked up.
        TestSupport.settle(200);
        RecyclerView grid = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.content_recycler_view);
        assertTrue(TestSupport.await(() -> grid.getChildCount() > 0));
        // This item view is checked again at every later stage, so it must stay bound to the same
        // video for the whole test.
        View item = grid.getChildAt(0);
        item.performClick();
        // Opens the details screen with the very intent that the grid item's tap started.
        details = TestSupport.open(VideoDetailsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Download", buttonText());

        // Row 1 is "HD 1080p", which matches the k07-1080p file name checked below.
        assertEquals(Arrays.asList("SD 480p", "HD 1080p"), downloadQuality(1));
        // Right after the pick, the button offers Cancel, and the progress shows both on the
        // details screen and on the grid item.
        assertEquals("Cancel", buttonText());
        assertEquals(View.VISIBLE, details.findViewById(R.id.download_progress).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_detail_download_icon).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_detail_progress).getVisibility());

        // The stub file downloads completely, and the button then turns to Delete; the download
        // icon stays on the grid item while its progress bar hides.
        assertTrue(TestSupport.await(() -> buttonText().equals("Delete")));
        assertEquals(View.GONE, details.findViewById(R.id.download_progress).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_detail_download_icon).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.item_detail_progress).getVisibility());
        // A change the video reports redraws the item, which keeps listening to its download once.
        String url = server.baseUrl() + "/media/k07/k07-1080p.mp4";
        // Takes the count before the refresh; an equal count afterwards shows that redrawing the
        // item did not register a second listener.
        int listening = listeners(url);
        new Video(server.video("k07")).sendRefreshVideoStats();
        assertEquals(listening, listeners(url));
        // The downloaded file takes its name from the last path segment of the URL and lives in
        // the download directory.
        File file = new File(MediaDownloadManager.getDownloadDirectory(), "k07-1080p.mp4");
        details.findViewById(R.id.play_button).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        // The play intent carries the video as JSON, and its source has been switched to the local
        // file's absolute path.
        assertEquals(file.getAbsolutePath(), new Video(new JSONObject(play.getStringExtra("Video_JSON_OBJECT"))).getSource());

        // Answering no to the delete question leaves the file in place; only the positive answer
        // removes it, resets the button and hides the grid icon.
        assertEquals(details.getString(R.string.videoDetail_downloadDeleteConfirmationMessage), answer(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(file.exists());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals("Download", buttonText());
        assertEquals(View.GONE, item.findViewById(R.id.item_detail_download_icon).getVisibility());
    }

    @Test
    public void cancelAsksFirstAndReturnsToDownload() throws Exception {
        // Replaces k04's presets with a single preset, "Held", that points at the server stalling
        // halfway, so that this download cannot finish during the test.
        JSONObject video = server.video("k04");
        video.put("presets", new JSONArray().put(new JSONObject().put("displayName", "Held").put("url", MediaDownloadManagerTest.heldUrl("k04-held.mp4"))));
        // The intent carries supportDownload set to true next to the video JSON, the same keys the
        // grid's intent carries.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)
                .putExtra("supportDownload", true).putExtra("Video_JSON_OBJECT", video.toString());
        details = TestSupport.open(VideoDetailsActivity.class, intent);
        downloadQuality(0);
        ProgressBar progress = details.findViewById(R.id.download_progress);
        // The held answer sends 1000 of its announced 2000 bytes, so the bar stops at 50.
        assertTrue(TestSupport.await(() -> progress.getProgress() == 50));

        // Answering no to the cancel question keeps the download running, so the button still
        // reads Cancel.
        assertEquals(details.getString(R.string.videoDetail_downloadCancelConfirmationMessage), answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Cancel", buttonText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Download", buttonText());
        assertEquals(View.GONE, progress.getVisibility());
        // After the cancel, the video no longer reports a file being downloaded.
        assertNull(new Video(video).downloadingFilePath());
    }
}

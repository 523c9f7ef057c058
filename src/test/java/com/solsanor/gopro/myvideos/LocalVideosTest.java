/*
 * Signs in, grants storage permissions and opens My media in a MainActivity to check how files
 * placed straight into the download folder are listed as LocalVideo entries. placeByHand writes a
 * 64-byte file and registers width, height, duration and a frame for its path with
 * ShadowMediaMetadataRetriever, so making a thumbnail has a bitmap to read. The test opens the
 * local item's details screen and drops a second file while it is shown. The My media list picks
 * that file up and the details stay open. Finally, deleting the first file through the confirm
 * dialog removes it and closes the details. tearDown closes the screens opened through
 * TestSupport.open and logs out.
 */
package com.solsanor.gopro.myvideos;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.LocalVideo;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.model.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8 (local part): files put in the download folder by hand show in My media as local videos with
 * their own thumbnail; the folder watch reloads the list; deleting one from its details closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    /**
     * Set by openMyMedia and read by the helpers below.
     */
    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Both storage permissions are granted up front, so My media can read the folder without
        // stopping at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Signed in, My media shows the list rather than the signed-out panel.
        TestSupport.signIn();
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        UserManager.getInstance().logout();
    }

    /** Puts a file in the download folder, with the frame the media retriever gives for it. */
    private File placeByHand(String name) throws IOException {
        File file = new File(MediaDownloadManager.getDownloadDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes only give the file content; what the media retriever reports comes from
            // the metadata registered below.
            out.write(new byte[64]);
        }
        String path = file.getAbsolutePath();
        // The metadata is keyed by the absolute path, which must match the path used when reading
        // the file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1000000 µs, inside the 2000 ms duration set above.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        return file;
    }

    private void openMyMedia() {
        main = TestSupport.open(MainActivity.class, null);
        // Drawer item 2 is My media.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(2));
        TestSupport.settle(200);
        // The grid lives in the container fragment's view, so it is looked up there.
        grid = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.content_recycler_view);
    }

    private ContentManager listed() {
        // Read on every call so the helpers always see the adapter's current content manager.
        return ((RecyclerViewWithHeaderAdapter) grid.getAdapter()).getContentManager();
    }

    /** The titles of the listed local videos, sorted. */
    private List<String> localTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listed().getCount(); i++) {
            // Entries other than LocalVideo are skipped, so only files from the folder are
            // counted.
            if (listed().getObjectAtIndex(i) instanceof LocalVideo) {
                titles.add(((Video) listed().getObjectAtIndex(i)).getTitle());
            }
        }
        // Sorting makes the comparison independent of the order in which files are listed.
        Collections.sort(titles);
        return titles;
    }

    /** The grid item of the last listed video, a local one, scrolled into view. */
    private View lastLocalItem() {
        int last = listed().getCount() - 1;
        // Local videos are expected at the end of the list, so the last entry is checked before it
        // is used.
        assertTrue(listed().getObjectAtIndex(last) instanceof LocalVideo);
        // Scrolling and settling let the RecyclerView bind a holder at that position;
        // findViewHolderForAdapterPosition returns null for an unbound one.
        grid.scrollToPosition(last);
        TestSupport.settle(100);
        return grid.findViewHolderForAdapterPosition(last).itemView;
    }

    @Test
    public void handPlacedFilesShowAsLocalVideosAndDeleteFromTheirDetails() throws Exception {
        File beach = placeByHand("Beach walk.mp4");
        openMyMedia();
        // The file name without its extension becomes the title: "Beach walk.mp4" lists as "Beach
        // walk".
        assertTrue(TestSupport.await(() -> localTitles().equals(Arrays.asList("Beach walk"))));
        View item = lastLocalItem();
        // A local item shows the download icon and hides item_detail_number.
        assertEquals(View.VISIBLE, item.findViewById(R.id.item_detail_download_icon).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.item_detail_number).getVisibility());
        // The thumbnail is named after the file, then "[timestamp]", then the file's lastModified
        // value.
        File thumbnail = new File(GoPro.getContext().getFileStreamPath("thumbnails"), "Beach walk.mp4[timestamp]" + beach.lastModified());
        assertTrue(TestSupport.await(thumbnail::exists));

        item.performClick();
        // The click's recorded intent is used to build the details activity.
        VideoDetailsActivity details = TestSupport.open(VideoDetailsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Beach walk", ((TextView) details.findViewById(R.id.video_title)).getText().toString());
        // Like, share, view count and report abuse are all hidden for a local video.
        for (int id : new int[]{R.id.like_button, R.id.share_button, R.id.number_of_views_text, R.id.report_abuse}) {
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        }
        placeByHand("Canyon.mov");
        // The new file must appear in the My media list behind the details screen, and the details
        // must stay open.
        assertTrue(TestSupport.await(() -> localTitles().equals(Arrays.asList("Beach walk", "Canyon"))));
        assertFalse(details.isFinishing());

        Button delete = details.findViewById(R.id.download_button);
        // For a local video the download button reads Delete.
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        // The file is gone and the details screen finishes.
        assertFalse(beach.exists());
        assertTrue(details.isFinishing());
    }
}

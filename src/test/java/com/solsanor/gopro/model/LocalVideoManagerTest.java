package com.solsanor.gopro.model;

import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.stubserver.StubServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The thumbnail cache keeps only the thumbnail of each local file at its current modification
 * time; downloaded files (JSON kept), gone files, stale times and unmarked names lose theirs; a
 * thumbnail that cannot be made leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoManagerTest {

    @After
    public void tearDown() {
        MediaDownloadManager.reset();
    }

    @Test
    public void pruningKeepsOnlyCurrentThumbnailsOfLocalFiles() throws Exception {
        StubServer server = TestSupport.server();
        String url = server.baseUrl() + "/media/k01/k01-480p.mp4";
        MediaDownloadManager.downloadFile(url, server.video("k01").toString());
        assertTrue(TestSupport.await(() -> MediaDownloadManager.isFileDownloaded(url)));
        File local = new File(MediaDownloadManager.getDownloadDirectory(), "local.mp4");
        assertTrue(local.createNewFile());
        long downloaded = new File(MediaDownloadManager.localFilePath(url)).lastModified();

        File thumbnails = GoPro.getContext().getFileStreamPath("thumbnails");
        thumbnails.mkdir();
        String kept = "local.mp4[timestamp]" + local.lastModified();
        for (String name : new String[]{kept, "local.mp4[timestamp]1", "gone.mp4[timestamp]1", "k01-480p.mp4[timestamp]" + downloaded, "other.jpg"}) {
            assertTrue(new File(thumbnails, name).createNewFile());
        }

        LocalVideoManager.getInstance().emptyBitmapCacheFolder(false);
        assertEquals(Arrays.asList(kept), Arrays.asList(thumbnails.list()));

        // A file no thumbnail can be made of leaves no empty thumbnail behind to block a retry.
        assertTrue(new File(MediaDownloadManager.getDownloadDirectory(), "broken.mp4").createNewFile());
        new LocalVideo("broken.mp4");
        TestSupport.settle(500);
        assertEquals(Arrays.asList(kept), Arrays.asList(thumbnails.list()));
    }
}

/*
 * Tests of MediaDownloadManager's static API with no screens involved. download registers the
 * recorder for a URL before starting the download, so the recorder captures every event in order
 * as plain strings, with progress values written out. Whole files come from the StubServer, and a
 * missing path from it produces a failure. heldServer, a JDK HttpServer that stalls halfway
 * through its answer, keeps a download running for as long as a test needs. tearDown unregisters
 * the recorder and calls reset, so that no download or record carries over into the next test.
 */
package com.solsanor.gopro.download;


import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The download rules: start, progress, finish with the JSON kept, delete and failure dropping it,
 * cancel removing the partial file, reset forgetting every download but not files put by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadManagerTest {
    /**
     * Created once, on the first call to heldUrl, and never stopped, so every test and
     * VideoDetailsDownloadTest share it through heldUrl.
     */
    private static HttpServer heldServer;
    private StubServer server;
    /**
     * Events in arrival order, such as "start", "progress 0.5", "finish", "delete" or "cancel".
     */
    private final List<String> events = new ArrayList<>();
    private final MediaDownloadManagerListener recorder = new MediaDownloadManagerListener() {
        public void downloadManagerDownloadDidStart(String url) { events.add("start"); }
        public void downloadManagerDownloadProgressDidChange(String url, Double progress) { events.add("progress " + progress); }
        public void downloadManagerDownloadDidFinish(String url) { events.add("finish"); }
        public void downloadManagerDownloadDidDelete(String url) { events.add("delete"); }
        public void downloadManagerDownloadDidCancel(String url) { events.add("cancel"); }
    };

    /**
     * A URL whose answer announces 2000 bytes, sends the first 1000 and holds the rest for 5 s, so
     * a download of it stays running at half.
     */
    public static String heldUrl(String fileName) throws IOException {
        if (heldServer == null) {
            // Port 0 lets the system pick a free port, which is read back when the URL is built.
            heldServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each stalled request its own thread, so one answer sleeping for
            // 5 s does not hold up the next request.
            heldServer.setExecutor(Executors.newCachedThreadPool());
            heldServer.createContext("/", exchange -> {
                // Announces 2000 bytes up front, which is what lets the client compute a fraction
                // of the total: 1000 received gives 0.5.
                exchange.sendResponseHeaders(200, 2000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(5000);
                    out.write(new byte[1000]);
                } catch (IOException | InterruptedException ignored) {
                }
            });
            heldServer.start();
        }
        // The single context "/" answers every path alike, so fileName only sets the name the
        // manager derives from the URL.
        return "http://127.0.0.1:" + heldServer.getAddress().getPort() + "/held/" + fileName;
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    @After
    public void tearDown() {
        MediaDownloadManager.unregisterDownloadListener(recorder);
        MediaDownloadManager.reset();
    }

    private String download(String url, String json) {
        // Registered before the start, so the "start" event is captured.
        MediaDownloadManager.registerDownloadingListener(url, recorder);
        MediaDownloadManager.downloadFile(url, json);
        return url;
    }

    @Test
    public void finishedDownloadKeepsItsJsonUntilDeleted() throws Exception {
        String json = server.video("k04").toString();
        String url = download(server.baseUrl() + "/media/k04/k04-1080p.mp4", json);
        // The URL counts as downloading as soon as downloadFile returns, before the looper has run
        // at all.
        assertTrue(MediaDownloadManager.isFileDownloading(url));
        assertTrue(TestSupport.await(() -> events.contains("finish")));

        // Only the first event and the last two are compared, since the number of progress events
        // in between depends on how the bytes arrive.
        assertEquals(Arrays.asList("start", "progress 1.0", "finish"), Arrays.asList(events.get(0), events.get(events.size() - 2), events.get(events.size() - 1)));
        File file = new File(MediaDownloadManager.localFilePath(url));
        assertEquals(new File(MediaDownloadManager.getDownloadDirectory(), "k04-1080p.mp4"), file);
        // The test expects the stub server to answer this path with its clip.mp4, byte for byte.
        assertEquals(new File("stubs/server/files/clip.mp4").length(), file.length());
        assertTrue(MediaDownloadManager.isFileDownloaded(url));
        // The stored JSON is looked up by file name, not by URL.
        assertEquals(json, MediaDownloadManager.jsonForFilePath("k04-1080p.mp4"));

        MediaDownloadManager.deleteDownload(url);
        assertEquals("delete", events.get(events.size() - 1));
        assertFalse(file.exists());
        assertNull(MediaDownloadManager.jsonForFilePath("k04-1080p.mp4"));
        assertFalse(MediaDownloadManager.isFileDownloaded(url));
    }

    @Test
    public void failedDownloadIsReportedAsCancelAndKeepsNothing() {
        // The stub server has no file at this path, so the download fails.
        String url = download(server.baseUrl() + "/media/k04/unknown.mp4", "{}");
        assertTrue(TestSupport.await(() -> !MediaDownloadManager.isFileDownloading(url)));
        // A failed download ends with "cancel" rather than with a separate failure event.
        assertEquals(Arrays.asList("start", "cancel"), Arrays.asList(events.get(0), events.get(events.size() - 1)));
        // A running download writes to a file named after its target with ".part" added, in the
        // external cache directory; none is left behind after the failure.
        assertFalse(new File(GoPro.getContext().getExternalCacheDir(), "unknown.mp4.part").exists());
        assertFalse(MediaDownloadManager.isFileDownloaded(url));
    }

    @Test
    public void runningDownloadShowsProgressAndCancelRemovesItsPart() throws Exception {
        String url = download(heldUrl("half.mp4"), "{}");
        // Exactly 0.5, because the held answer delivers 1000 of its 2000 bytes and then waits.
        assertTrue(TestSupport.await(() -> MediaDownloadManager.downloadProgress(url) == 0.5));
        assertTrue(events.contains("progress 0.5"));
        File part = new File(GoPro.getContext().getExternalCacheDir(), "half.mp4.part");
        assertTrue(part.exists());
        assertFalse(MediaDownloadManager.isFileDownloaded(url));
        // localFilePath already names the final file while the download runs, but that file does
        // not exist until the download finishes.
        assertFalse(new File(MediaDownloadManager.localFilePath(url)).exists());

        MediaDownloadManager.cancelDownload(url);
        assertEquals("cancel", events.get(events.size() - 1));
        assertFalse(part.exists());
        assertFalse(MediaDownloadManager.isFileDownloading(url));
        // The progress of a cancelled URL reads as 0.
        assertEquals(0, MediaDownloadManager.downloadProgress(url), 0);
    }

    @Test
    public void resetCancelsAndForgetsDownloadsButKeepsHandPlacedFiles() throws Exception {
        // This finished download gives reset a completed entry with stored JSON to forget.
        String done = download(server.baseUrl() + "/media/k07/k07-480p.mp4", server.video("k07").toString());
        assertTrue(TestSupport.await(() -> MediaDownloadManager.isFileDownloaded(done)));
        File byHand = new File(MediaDownloadManager.getDownloadDirectory(), "byhand.mp4");
        assertTrue(byHand.createNewFile());
        String running = download(heldUrl("running.mp4"), "{}");

        // At this point there is one finished download, one running download and one file placed
        // by hand in the download directory.
        MediaDownloadManager.reset();
        assertEquals("cancel", events.get(events.size() - 1));
        assertFalse(MediaDownloadManager.isFileDownloading(running));
        // Reset removes the finished download's file and its JSON but leaves the file placed by
        // hand.
        assertFalse(new File(MediaDownloadManager.localFilePath(done)).exists());
        assertNull(MediaDownloadManager.jsonForFilePath("k07-480p.mp4"));
        assertTrue(byHand.exists());
    }
}

package com.solsanor.gopro.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.solsanor.gopro.GoPro;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads video files (the preset URL is the key everywhere) into the download directory under
 * the URL's file name. A download is written to "name.part" in the external cache directory and
 * moved into the download directory when complete; the video JSON is then kept in the
 * "media_downloads" preferences under the file name, which is how downloaded files are told apart
 * from files put in the folder by hand. Meant to be used from the main thread; listeners are
 * called there.
 */
public class MediaDownloadManager {

    private static final String PREFERENCES_DOWNLOADS = "media_downloads";

    private static AsyncHttpClient client = null;
    private static HashMap<String, CopyOnWriteArrayList<MediaDownloadManagerListener>> mListeners = new HashMap<>();
    private static HashMap<String, Download> mDownloads = new HashMap<>();

    /**
     * A running download: its request, its partial file and the fraction done.
     */
    private static class Download {
        RequestHandle request;
        File partialFile;
        double progress;
    }

    private static AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        return client;
    }

    private static SharedPreferences getStoredJson() {
        return GoPro.getContext().getSharedPreferences(PREFERENCES_DOWNLOADS, Context.MODE_PRIVATE);
    }

    private static String fileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * Adds a listener for the given URL; one listener may listen to several URLs.
     */
    public static void registerDownloadingListener(String url, MediaDownloadManagerListener listener) {
        CopyOnWriteArrayList<MediaDownloadManagerListener> listeners = mListeners.get(url);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            mListeners.put(url, listeners);
        }
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes the listener from every URL.
     */
    public static void unregisterDownloadListener(MediaDownloadManagerListener listener) {
        for (CopyOnWriteArrayList<MediaDownloadManagerListener> listeners : mListeners.values()) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts fetching the URL, unless it is already being fetched. The video JSON is kept once the
     * file is complete.
     */
    public static void downloadFile(final String url, final String videoJson) {
        if (isFileDownloading(url)) {
            return;
        }
        final Download download = new Download();
        download.partialFile = new File(GoPro.getContext().getExternalCacheDir(), fileName(url) + ".part");
        mDownloads.put(url, download);
        download.request = getClient().get(url, new FileAsyncHttpResponseHandler(download.partialFile) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (mDownloads.get(url) == download && totalSize > 0) {
                    download.progress = Math.min(1.0, (double) bytesWritten / totalSize);
                    for (MediaDownloadManagerListener listener : listenersFor(url)) {
                        listener.downloadManagerDownloadProgressDidChange(url, download.progress);
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (mDownloads.get(url) != download) {
                    return;
                }
                File target = new File(localFilePath(url));
                target.delete();
                if (file.renameTo(target)) {
                    getStoredJson().edit().putString(target.getName(), videoJson).apply();
                    mDownloads.remove(url);
                    for (MediaDownloadManagerListener listener : listenersFor(url)) {
                        listener.downloadManagerDownloadDidFinish(url);
                    }
                } else {
                    cancelDownload(url);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (mDownloads.get(url) == download) {
                    cancelDownload(url);
                }
            }
        });
        for (MediaDownloadManagerListener listener : listenersFor(url)) {
            listener.downloadManagerDownloadDidStart(url);
        }
    }

    private static CopyOnWriteArrayList<MediaDownloadManagerListener> listenersFor(String url) {
        CopyOnWriteArrayList<MediaDownloadManagerListener> listeners = mListeners.get(url);
        return listeners != null ? listeners : new CopyOnWriteArrayList<MediaDownloadManagerListener>();
    }

    /**
     * True when the file is in the download directory and its JSON is kept. False for null.
     */
    public static boolean isFileDownloaded(String url) {
        return url != null && jsonForFilePath(fileName(url)) != null && new File(localFilePath(url)).exists();
    }

    public static boolean isFileDownloading(String url) {
        return url != null && mDownloads.containsKey(url);
    }

    /**
     * The fraction done, 0 to 1; 0 when not downloading or before the size is known.
     */
    public static double downloadProgress(String url) {
        Download download = mDownloads.get(url);
        return download != null ? download.progress : 0;
    }

    /**
     * Stops a running download, removes its partial file and tells the listeners.
     */
    public static void cancelDownload(String url) {
        Download download = mDownloads.remove(url);
        if (download != null) {
            download.request.cancel(true);
            download.partialFile.delete();
            for (MediaDownloadManagerListener listener : listenersFor(url)) {
                listener.downloadManagerDownloadDidCancel(url);
            }
        }
    }

    /**
     * Removes the downloaded file and its JSON and tells the listeners.
     */
    public static void deleteDownload(String url) {
        new File(localFilePath(url)).delete();
        getStoredJson().edit().remove(fileName(url)).apply();
        for (MediaDownloadManagerListener listener : listenersFor(url)) {
            listener.downloadManagerDownloadDidDelete(url);
        }
    }

    /**
     * Where the URL's file is (or will be) once downloaded.
     */
    public static String localFilePath(String url) {
        return new File(getDownloadDirectory(), fileName(url)).getAbsolutePath();
    }

    /**
     * The app's movies folder on external storage.
     */
    public static String getDownloadDirectory() {
        return GoPro.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    /**
     * The JSON of the video downloaded under this file name, or null for a file nobody downloaded.
     */
    public static String jsonForFilePath(String fileName) {
        return getStoredJson().getString(fileName, null);
    }

    /**
     * At logout: cancels every running download, deletes the downloaded files and forgets their
     * JSON. Files put in the folder by hand stay.
     */
    public static void reset() {
        for (String url : mDownloads.keySet().toArray(new String[0])) {
            cancelDownload(url);
        }
        for (String fileName : getStoredJson().getAll().keySet()) {
            new File(getDownloadDirectory(), fileName).delete();
        }
        getStoredJson().edit().clear().apply();
    }
}

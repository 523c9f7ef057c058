package com.solsanor.gopro.download;

/**
 * Download events for one URL, as registered with
 * {@link MediaDownloadManager#registerDownloadingListener}. Called on the main thread.
 */
public interface MediaDownloadManagerListener {

    void downloadManagerDownloadDidStart(String mediaURLString);

    /**
     * @param progress the fraction done, 0 to 1.
     */
    void downloadManagerDownloadProgressDidChange(String mediaURLString, Double progress);

    void downloadManagerDownloadDidFinish(String mediaURLString);

    void downloadManagerDownloadDidDelete(String mediaURLString);

    /**
     * Also sent when a download fails.
     */
    void downloadManagerDownloadDidCancel(String mediaURLString);
}

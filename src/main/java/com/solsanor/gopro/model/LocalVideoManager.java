/*
 * Singleton that keeps JPEG thumbnails for local videos and watches the download directory.
 * Thumbnails live in the app's private "thumbnails" folder, named file name + "[timestamp]" +
 * last-modified milliseconds, the same name LocalVideo computes. addBitmapCreation renders a
 * missing thumbnail on an AsyncTask and then asks the video to refresh. emptyBitmapCacheFolder
 * removes thumbnails that no longer match a current file, and it runs once when the instance is
 * built. startWatch and stopWatch manage one FileObserver that sends a local broadcast when the
 * folder changes.
 */
package com.solsanor.gopro.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.download.MediaDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class LocalVideoManager {

    /**
     * Built eagerly when the class is first used, so the constructor's pruning runs at that
     * moment.
     */
    private static LocalVideoManager ourInstance = new LocalVideoManager();
    private FileObserver mFileObserver;
    /**
     * Action string of the local broadcast; receivers register for exactly this value.
     */
    public static String LOCAL_FOLDER_CONTENT_CHANGED = "LOCAL_FOLDER_CONTENT_CHANGED";

    public static LocalVideoManager getInstance() {
        return ourInstance;
    }

    private LocalVideoManager() {
        // false keeps the thumbnails that still match a current file and removes only stale ones.
        emptyBitmapCacheFolder(false);
    }

    public void addBitmapCreation(LocalVideo video) {
        File file = new File(GoPro.getContext().getFileStreamPath("thumbnails"), video.getFilename() + "[timestamp]" + video.getCreationDate().getTime());
        // Skips the work when a thumbnail for this exact modification time exists. A file changed
        // since then gets a new name and therefore a fresh thumbnail.
        if (!file.exists()) {
            // Creates the folder on first use; if mkdir fails, no task starts and nothing is
            // reported.
            if (GoPro.getContext().getFileStreamPath("thumbnails").exists() || GoPro.getContext().getFileStreamPath("thumbnails").mkdir()) {
                new CreateBitmapOperation().execute(video);
            }
        }
    }

    /**
     * With deleteAll true, every file in the thumbnails folder is removed. Otherwise a thumbnail
     * stays only if its name before the last "[timestamp]" is a download file without stored JSON,
     * and the rest equals that file's current last-modified milliseconds. Example:
     * "a.mp4[timestamp]500" is kept while a.mp4 has no JSON and was modified at 500. It is deleted
     * once the time becomes 700 or JSON is stored for that file.
     */
    public void emptyBitmapCacheFolder(boolean deleteAll) {
        HashMap<String, Date> localFileList = new HashMap<>();
        File downloadDirectory = new File(MediaDownloadManager.getDownloadDirectory());
        if (downloadDirectory.exists() && downloadDirectory.isDirectory() && downloadDirectory.listFiles() != null) {
            for (File file : downloadDirectory.listFiles()) {
                // Only files without stored JSON are collected. Thumbnails named after files that
                // have JSON find no date below and are deleted.
                if (MediaDownloadManager.jsonForFilePath(file.getName()) == null) {
                    localFileList.put(file.getName(), new Date(file.lastModified()));
                }
            }
        }
        File thumbnailsDirectory = GoPro.getContext().getFileStreamPath("thumbnails");
        // listFiles is taken before the exists check and returns null when the folder is missing,
        // which the condition then catches.
        File[] files = thumbnailsDirectory.listFiles();
        if (thumbnailsDirectory.exists() && thumbnailsDirectory.isDirectory() && files != null) {
            for (File file : files) {
                // A name without the marker cannot be matched to a file, so it is always removed.
                if (deleteAll || file.getName().lastIndexOf("[timestamp]") == -1) {
                    file.delete();
                }
                else {
                    String fileNameWithoutTimestamp = file.getName().substring(0, (file.getName().lastIndexOf("[timestamp]")));
                    Date date = localFileList.get(fileNameWithoutTimestamp);
                    if (date == null || !file.getName().equals(fileNameWithoutTimestamp + "[timestamp]" + date.getTime())) {
                        file.delete();
                    }
                }
            }
        }
    }

    public void startWatch() {
        // Stops any earlier observer first, so at most one observer from this manager is watching.
        stopWatch();
        // FileObserver delivers onEvent on its own background thread. The broadcast goes through
        // LocalBroadcastManager, so only receivers inside this app get it.
        mFileObserver = new FileObserver(MediaDownloadManager.getDownloadDirectory()) {

            @Override
            public void onEvent(int event, String file) {
                // Only these exact event values send a broadcast (a finished download is renamed
                // in: MOVED_TO). Receivers learn that the folder changed, not which file changed.
                if (FileObserver.CREATE == event || FileObserver.MODIFY == event || FileObserver.DELETE == event || FileObserver.DELETE_SELF == event || FileObserver.MOVED_TO == event || FileObserver.MOVED_FROM == event) {
                    LocalBroadcastManager.getInstance(GoPro.getContext()).sendBroadcast(new Intent(LOCAL_FOLDER_CONTENT_CHANGED));
                }
            }
        };
        mFileObserver.startWatching();
    }

    public void stopWatch() {
        // Does nothing before the first startWatch. The field still holds the stopped observer
        // afterwards.
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
    }

    /**
     * Renders a full-screen-kind frame of the video as a JPEG at quality 90 into the thumbnails
     * folder. On success it calls back on the main thread so the video can refresh.
     */
    private class CreateBitmapOperation extends AsyncTask<LocalVideo, Void, LocalVideo> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected LocalVideo doInBackground(LocalVideo... params) {
            LocalVideo video = params[0];
            // This runs off the main thread. If no bitmap can be made or written, the exception
            // path returns null and no refresh follows, and removes the partial file so that a
            // later call tries again.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getSource(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            // Declared outside the try so the catch can close the stream before deleting the file.
            FileOutputStream out = null;
            // The name is rebuilt with the same scheme as addBitmapCreation, so the existence
            // check there finds this file next time.
            File file = new File(GoPro.getContext().getFileStreamPath("thumbnails"), video.getFilename() + "[timestamp]" + video.getCreationDate().getTime());
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            }
            catch (Exception e) {
                video = null;
                e.printStackTrace();
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ignored) {
                }
                file.delete();
            }
            return video;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(LocalVideo video) {
            if (video != null) {
                video.sendRefreshVideoStats();
            }
        }
    }
}

/*
 * Represents a video file in the download directory, built from its filename alone. The id is the
 * filename and the creation date is the file's last-modified time. The thumbnail location is a
 * file in the app's private "thumbnails" folder, named from both. Constructing one queues
 * thumbnail generation with LocalVideoManager, which writes to the same name. Likes, shares, view
 * counts and abuse reports are all reported as unsupported.
 */
package com.solsanor.gopro.model;

import android.net.Uri;

import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.download.MediaDownloadManager;

import java.io.File;
import java.util.Date;

public class LocalVideo extends Video {

    private Uri    localUri;

    /**
     *
     * @param source - filename
     */
    public LocalVideo(String source) {
        super(null);
        this.source = source;
        // source must already be set, because getSource builds the full path from it. A file that
        // does not exist gives lastModified 0, which is then used as the date.
        creationDate = new Date(new File(getSource()).lastModified());
        id = source;
        // For "clip.mp4" modified at 1000 ms the name is "clip.mp4[timestamp]1000". It must match
        // the name LocalVideoManager writes and prunes.
        File file = new File(GoPro.getContext().getFileStreamPath("thumbnails"), source + "[timestamp]"+ creationDate.getTime());
        localUri = Uri.fromFile(file);
        LocalVideoManager.getInstance().addBitmapCreation(this);
    }


    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public String getTitle() {
        // Drops only the last extension: "trip.final.mp4" gives "trip.final", and a name with no
        // dot is returned whole.
        return source.lastIndexOf('.') != -1 ? source.substring(0, source.lastIndexOf('.')) : source;
    }

    public String getFilename() {
        return source;
    }

    @Override
    public String getSource() {
        return new File(MediaDownloadManager.getDownloadDirectory(), source).getAbsolutePath();
    }

    public Uri getLocalSquareThumbnailUri() {
        return localUri;
    }

    @Override
    public boolean isSupportLike() {
        return false;
    }

    @Override
    public boolean isSupportShare() {
        return false;
    }

    @Override
    public boolean isSupportViews() {
        return false;
    }

    @Override
    public boolean isSupportReportAbuse() {
        return false;
    }
}

/*
 * Holds the child views of one video grid cell, each looked up once by ID in the constructor. A
 * view whose ID is absent from the inflated layout stays null, which is why the adapter checks the
 * detail text view before using it. Each cell also holds the state that keeps it bound: its
 * current video, refresh callback and download listener. Subclasses choose which view fades out.
 */
package com.solsanor.gopro.explore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.download.MediaDownloadManagerListener;
import com.solsanor.gopro.model.Video;

public abstract class VideoViewHolder extends RecyclerView.ViewHolder {
    public ViewGroup mContainer;
    public ImageView mImageView;
    public TextView mTextView;
    public TextView mDetailTextView;
    public ImageView mDetailImageView;
    public ImageView mDetailDownloadImageView;
    public ProgressBar mDetailProgress;

    /**
     * Replaced only by the adapter's bind, which first unregisters the old callback from the
     * previous video.
     */
    public Video mVideo;
    public Video.VideoRefreshCallback mVideoRefreshCallback;
    public MediaDownloadManagerListener mMediaDownloadManagerListener;

    abstract public View getFadeOutViews();

    public VideoViewHolder(View v) {
        super(v);
        mContainer = (ViewGroup) v.findViewById(R.id.item_container);
        mImageView = (ImageView) v.findViewById(R.id.item_image_view);
        mTextView = (TextView) v.findViewById(R.id.item_title_text_view);
        mDetailTextView = (TextView) v.findViewById(R.id.item_detail_number);
        mDetailImageView = (ImageView) v.findViewById(R.id.item_detail_icon);
        mDetailDownloadImageView = (ImageView) v.findViewById(R.id.item_detail_download_icon);
        mDetailProgress = (ProgressBar) v.findViewById(R.id.item_detail_progress);
    }
}

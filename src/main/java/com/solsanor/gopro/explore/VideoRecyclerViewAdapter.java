/*
 * Binds Video objects to grid cells and keeps each cell live. Every bound item gets a refresh
 * callback registered on its video, and that callback redraws the title, an order-dependent
 * detail, the download status and the thumbnail. It then registers a download listener with the
 * static MediaDownloadManager for the video's file path. A recycled holder drops its old callback
 * before taking a new video. Both kinds of registration are recorded in adapter-wide collections,
 * so cleanRegistered can detach them all at once. The order ID and the local flag are read only
 * inside the callback, so changing them affects a row only when it next refreshes.
 */
package com.solsanor.gopro.explore;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.utils.TimeAgo;
import com.solsanor.generic.utils.Units;
import com.solsanor.gopro.R;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.download.MediaDownloadManagerListener;
import com.solsanor.gopro.model.LocalVideo;
import com.solsanor.gopro.model.Video;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRecyclerViewAdapter extends RecyclerViewWithHeaderAdapter<VideoRecyclerViewAdapter.ViewHolder> {

    /**
     * String resource ID of the active sort filter. The refresh callback switches on it to show
     * likes, views, relative age or nothing; any unlisted ID hides the detail.
     */
    private int mVideoOrder;
    /**
     * When true, likes and views are hidden whatever the order. The flag is also passed to the
     * selection listener on click.
     */
    private boolean mVideoLocal;
    /**
     * Each video this adapter registered a callback on, so cleanRegistered can unregister it.
     * Keyed by video, so only one entry is kept per video object.
     */
    private ConcurrentHashMap<Video, Video.VideoRefreshCallback> mVideoRefreshCallbacks;
    /**
     * Download listeners currently handed to MediaDownloadManager by this adapter's rows. A row
     * removes its entry when it replaces its listener.
     */
    private ConcurrentLinkedQueue<MediaDownloadManagerListener> mMediaDownloadManagerListeners;

    public VideoRecyclerViewAdapter(Context context, ContentManager contentManager, ContentManager headerContentManager) {
        super(context, contentManager, headerContentManager);
        // Rows show view counts until setVideoOrder changes this.
        mVideoOrder = R.string.filter_mostWatched;
        mVideoLocal = false;
        // These concurrent collections can be iterated in cleanRegistered without
        // ConcurrentModificationException, even if entries change meanwhile.
        mVideoRefreshCallbacks = new ConcurrentHashMap<>();
        mMediaDownloadManagerListeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Detaches every recorded video callback and download listener. The entries themselves stay in
     * the collections.
     */
    public void cleanRegistered() {
        for (Video key : mVideoRefreshCallbacks.keySet()) {
            key.unregisterChanges(mVideoRefreshCallbacks.get(key));
        }

        Iterator<MediaDownloadManagerListener> iterator = mMediaDownloadManagerListeners.iterator();
        MediaDownloadManagerListener mediaDownloadManagerListener;
        while(iterator.hasNext()){
            mediaDownloadManagerListener = iterator.next();
            MediaDownloadManager.unregisterDownloadListener(mediaDownloadManagerListener);
        }
    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // Create a new view.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.grid_item_video, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public ViewHolder onCreateLoadingViewHolder(ViewGroup parent) {
        // Create a new view.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.grid_item_loading, parent, false);
        // Loading and empty cells use the same holder class. VideoViewHolder leaves null any view
        // ID that the layout lacks.
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public ViewHolder onCreateEmptyViewHolder(ViewGroup parent) {
        // Create a new view.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.grid_empty, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * Loading cells carry no data, so nothing is bound.
     */
    @Override
    public void onBindLoadingViewHolder(ViewHolder holder) {}


    @Override
    public void onBindItemViewHolder(final ViewHolder holder, int position) {

        // Find video object of element at requested position.
        final Video object = (Video) mContentManager.getObjectAtIndex(position - 1);

        // A null object leaves the recycled holder as it was, including its registered callback.
        if (null != object) {

            // Remove previous items from registered video's changes; the first refresh below
            // replaces the media download manager listener.
            if(holder.mVideo != null && holder.mVideoRefreshCallback != null){
                holder.mVideo.unregisterChanges(holder.mVideoRefreshCallback);
                // The two-argument remove drops the entry only if it still maps to this callback.
                // Another holder's newer callback for the same video stays recorded.
                mVideoRefreshCallbacks.remove(holder.mVideo, holder.mVideoRefreshCallback);
            }

            // Set current video in holder.
            holder.mVideo = object;

            // This callback is the only place the row is drawn. The bind calls it once directly,
            // and the video calls it again on each change.
            holder.mVideoRefreshCallback = new Video.VideoRefreshCallback() {
                @Override
                public void refresh(Video object) {

                    // Copies the passed object's JSON into the holder's video. On the first,
                    // direct call both are the same object.
                    holder.mVideo.initFromJson(object.getJson());

                    // Update title textView and detailTextView if needed.
                    holder.mTextView.setText(object.getTitle());
                    // Layouts without a detail text view skip the order-dependent line.
                    if (holder.mDetailTextView != null) {
                        // Example: with filter_mostLiked, a non-local video that supports likes
                        // shows its formatted like count beside the thumbs icon. The same video in
                        // local mode hides both views.
                        switch (mVideoOrder) {
                            case R.string.filter_mostLiked:
                                //Check if support likes and not local
                                if (!holder.mVideo.isSupportLike() || mVideoLocal) {
                                    holder.mDetailTextView.setVisibility(View.GONE);
                                    holder.mDetailImageView.setVisibility(View.GONE);
                                } else {
                                    holder.mDetailTextView.setText(Units.formatNumber(holder.mVideo.getLikes()));
                                    holder.mDetailImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.thumbs_empty));
                                    holder.mDetailTextView.setVisibility(View.VISIBLE);
                                    holder.mDetailImageView.setVisibility(View.VISIBLE);
                                }
                                break;

                            case R.string.filter_mostWatched:
                                //Check if support views and not local
                                if (!holder.mVideo.isSupportViews() || mVideoLocal) {
                                    holder.mDetailTextView.setVisibility(View.GONE);
                                    holder.mDetailImageView.setVisibility(View.GONE);
                                } else {
                                    holder.mDetailImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_visibility_white_18dp));
                                    holder.mDetailTextView.setText(Units.formatNumber(holder.mVideo.getViews()));
                                    holder.mDetailTextView.setVisibility(View.VISIBLE);
                                    holder.mDetailImageView.setVisibility(View.VISIBLE);
                                }
                                break;
                            case R.string.filter_mostRecentlyAdded:
                                // Recent order shows only the relative creation time, with no
                                // icon.
                                holder.mDetailImageView.setVisibility(View.GONE);
                                holder.mDetailTextView.setVisibility(View.VISIBLE);
                                holder.mDetailTextView.setText(TimeAgo.getTimeAgo(holder.mVideo.getCreationDate().getTime(), mContext));
                                break;
                            default:
                                holder.mDetailTextView.setVisibility(View.GONE);
                                holder.mDetailImageView.setVisibility(View.GONE);
                                break;
                        }
                    }

                    // Update detailDownloadImageView and progress bar if needed.
                    if(holder.mVideo.downloadingFilePath() == null && !(holder.mVideo instanceof LocalVideo)){
                        holder.mDetailDownloadImageView.setVisibility(View.GONE);
                        holder.mDetailProgress.setVisibility(View.GONE);
                    } else if (MediaDownloadManager.isFileDownloaded(holder.mVideo.downloadingFilePath()) || holder.mVideo instanceof LocalVideo) {
                        holder.mDetailDownloadImageView.setVisibility(View.VISIBLE);
                        holder.mDetailProgress.setVisibility(View.GONE);
                    } else if(MediaDownloadManager.isFileDownloading(holder.mVideo.downloadingFilePath())){
                        holder.mDetailDownloadImageView.setVisibility(View.VISIBLE);
                        holder.mDetailProgress.setVisibility(View.VISIBLE);
                        // The fraction is scaled by 100 and truncated, so 0.427 becomes 42.
                        holder.mDetailProgress.setProgress((int) (MediaDownloadManager.downloadProgress(holder.mVideo.downloadingFilePath()) * 100));
                    } else {
                        holder.mDetailDownloadImageView.setVisibility(View.GONE);
                        holder.mDetailProgress.setVisibility(View.GONE);
                    }

                    // Set video layout onClickListener.
                    holder.mContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // holder.mVideo and mVideoLocal are read at click time, so the
                            // listener gets the current video and setting, not those from bind
                            // time. Each refresh replaces the click listener.
                            if (mOnVideoSelectedListener != null) {
                                mOnVideoSelectedListener.onVideoSelected(VideoRecyclerViewAdapter.this, holder.mVideo, mVideoLocal, holder);
                            }
                        }
                    });

                    // Update imageView if needed.
                    if (mContext instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity) mContext).isDestroyed()) {
                        if (holder.mVideo != null && holder.mVideoRefreshCallback != null) {
                            holder.mVideo.unregisterChanges(holder.mVideoRefreshCallback);
                        }
                        if(holder.mMediaDownloadManagerListener != null){
                            MediaDownloadManager.unregisterDownloadListener(holder.mMediaDownloadManagerListener);
                        }
                    } else if(holder.mVideo.getSquareThumbnailUri() != null) {
                        // Remote thumbnails go through GPRestAPI so that the request carries
                        // authentication. A remote video without a square thumbnail URI leaves the
                        // image view unchanged.
                        Glide.with(mContext).load(GPRestAPI.getGlideUrlWithAuthentication(holder.mVideo.getSquareThumbnailUri().toString())).into(holder.mImageView);
                    } else if (holder.mVideo instanceof LocalVideo){
                        Glide.with(mContext).load(((LocalVideo) holder.mVideo).getLocalSquareThumbnailUri()).into(holder.mImageView);
                    }

                    // Register media download manager's modifications, in place of those of an
                    // earlier refresh.
                    if(holder.mMediaDownloadManagerListener != null){
                        MediaDownloadManager.unregisterDownloadListener(holder.mMediaDownloadManagerListener);
                        // Removing it from the queue too stops cleanRegistered from unregistering
                        // it again.
                        mMediaDownloadManagerListeners.remove(holder.mMediaDownloadManagerListener);
                    }
                    // Videos without a file path get no new download listener.
                    if(holder.mVideo.downloadingFilePath() != null) {
                        // The methods mirror the state branches above. Start shows the icon and
                        // bar, progress moves the bar, finish leaves only the icon, and delete and
                        // cancel hide both. The URL argument is unused because the listener is
                        // registered for a single path.
                        holder.mMediaDownloadManagerListener = new MediaDownloadManagerListener() {
                            @Override
                            public void downloadManagerDownloadDidStart(String mediaURLString) {
                                holder.mDetailDownloadImageView.setVisibility(View.VISIBLE);
                                holder.mDetailProgress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void downloadManagerDownloadProgressDidChange(String mediaURLString, Double progress) {
                                // Progress is a fraction: 0.5 sets the bar to 50.
                                holder.mDetailProgress.setProgress((int) (progress * 100));
                            }

                            @Override
                            public void downloadManagerDownloadDidFinish(String mediaURLString) {
                                holder.mDetailDownloadImageView.setVisibility(View.VISIBLE);
                                holder.mDetailProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void downloadManagerDownloadDidDelete(String mediaURLString) {
                                holder.mDetailDownloadImageView.setVisibility(View.GONE);
                                holder.mDetailProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void downloadManagerDownloadDidCancel(String mediaURLString) {
                                holder.mDetailDownloadImageView.setVisibility(View.GONE);
                                holder.mDetailProgress.setVisibility(View.GONE);
                            }
                        };
                        // Registered against this video's file path, and also recorded for
                        // cleanRegistered.
                        MediaDownloadManager.registerDownloadingListener(holder.mVideo.downloadingFilePath(), holder.mMediaDownloadManagerListener);
                        mMediaDownloadManagerListeners.add(holder.mMediaDownloadManagerListener);
                    }
                }
            };

            // Registering before the direct refresh means a change that arrives afterwards still
            // reaches the row. The direct call draws the row now instead of waiting for a change.
            holder.mVideo.registerChanges(holder.mVideoRefreshCallback);
            // A second holder bound to the same video replaces this entry in the map.
            mVideoRefreshCallbacks.put(holder.mVideo, holder.mVideoRefreshCallback);
            holder.mVideoRefreshCallback.refresh(object);
        }
    }


    /**
     * Set video's order.
     */
    public void setVideoOrder(int videoOrder) {
        // The value is only stored. Rows pick it up when their refresh callback next runs, so the
        // caller must trigger a rebind or refresh to see it.
        mVideoOrder = videoOrder;
    }

    /**
     * Set if display local video or not.
     */
    public void setVideoLocal(boolean videoLocal) {
        // Like the order, this is read only when a row refreshes or is clicked.
        mVideoLocal = videoLocal;
    }


    /**
     * View holder class that stores a reference to views of items
     * to avoid recreating or finding them.
     */
    public class ViewHolder extends VideoViewHolder {

        // Constructor method.
        public ViewHolder(View v) {
            super(v);
        }

        @Override
        public View getFadeOutViews() {
            // The title text view is the view returned for fading out.
            return mTextView;
        }
    }
}

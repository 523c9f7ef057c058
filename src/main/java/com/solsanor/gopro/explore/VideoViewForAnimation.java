/*
 * Callback receiving a selected video with its adapter and view holder.
 */
package com.solsanor.gopro.explore;

import com.solsanor.gopro.model.Video;

public interface VideoViewForAnimation {
    void onVideoSelected(VideoRecyclerViewAdapter adapter, Video item, VideoViewHolder holder);
}

/*
 * Callback for a tapped video row, given the adapter, the video, whether it shows as local, and
 * its holder.
 */
package com.solsanor.gopro.explore;

import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.model.Video;

public interface OnVideoSelectedListener {
    void onVideoSelected(RecyclerViewWithHeaderAdapter adapter, Video item, boolean local, VideoViewHolder holder);
}

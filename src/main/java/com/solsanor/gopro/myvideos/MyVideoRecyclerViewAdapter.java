/*
 * Video list adapter for the user's own videos: the row count is the content manager's count plus
 * one loading row when present, and that loading row sits at the last position.
 */
package com.solsanor.gopro.myvideos;

import android.content.Context;

import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.explore.VideoRecyclerViewAdapter;

public class MyVideoRecyclerViewAdapter extends VideoRecyclerViewAdapter {

	// region Constructor
	public MyVideoRecyclerViewAdapter(Context context, ContentManager videoManager) {
		super(context, videoManager, null);
	}
	// endregion


	// region Override RecyclerView.Adapter
	@Override
	public int getItemViewType(int position) {
		return (this.hasLoadingItem() && this.isLastPosition(position)) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		int count = this.mContentManager.getCount();
		if (this.hasLoadingItem()) {
			count++;
		}

		return count;
	}

	@Override
	public void onBindItemViewHolder(ViewHolder vh, int position) {
		// Shifts each position by one before binding, so row 0 shows item 1.
		super.onBindItemViewHolder(vh, position + 1);
	}
	// endregion
}

/*
 * Lists search result videos with no header row, plus a trailing loading row whenever
 * hasLoadingItem reports one; everything else is inherited from VideoRecyclerViewAdapter.
 */
package com.solsanor.gopro.search;

import android.content.Context;

import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.explore.VideoRecyclerViewAdapter;

public class SearchRecyclerViewAdapter extends VideoRecyclerViewAdapter {
    public SearchRecyclerViewAdapter(Context context, ContentManager contentManager) {
        super(context, contentManager, null);
    }

    @Override
    public int getItemViewType(int position) {
        // 3: loading item, 2: video item
        if (hasLoadingItem() && isLastPosition(position)) {
            return VIEW_TYPE_LOADING;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        int count = mContentManager.getCount();
        if (hasLoadingItem()) {
            count++;
        }
        return count;
    }

    @Override
    public void onBindItemViewHolder(ViewHolder holder, int position) {
        // Shifts by one: adapter position 0 reaches the inherited binding as position 1, while
        // getItemCount here counts no header row.
        super.onBindItemViewHolder(holder, position + 1);
    }
}

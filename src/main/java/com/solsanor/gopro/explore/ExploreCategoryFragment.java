/*
 * Shows the videos of one category. The adapter pairs a VideoManager for the main list with a
 * non-paginated FeatureVideoManager as header content, and both are scoped to categoryTitle. The
 * first load starts as soon as the view exists.
 */
package com.solsanor.gopro.explore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsanor.generic.fragment.SortedVideosFragment;
import com.solsanor.gopro.R;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.model.FeatureVideoManager;
import com.solsanor.gopro.model.VideoManager;

public class ExploreCategoryFragment extends SortedVideosFragment {
    /**
     * Read by getContentAdapter and customAdapterBehavior, so it must be set before the superclass
     * calls them.
     */
    public String categoryTitle;

    @Override
    protected int getLayout() {
        return R.layout.fragment_featured;
    }

    @Override
    protected RecyclerViewWithHeaderAdapter getContentAdapter() {
        FeatureVideoManager featuredManager = new FeatureVideoManager();
        featuredManager.category = categoryTitle;
        featuredManager.setEnablePagination(false);

        VideoRecyclerViewAdapter adapter = new VideoRecyclerViewAdapter(getContext(), new VideoManager(), featuredManager);
        adapter.setOnVideoSelectedListener(mVideoSelectedListener);

        return adapter;
    }

    @Override
    protected void customAdapterBehavior() {
        super.customAdapterBehavior();
        ((VideoManager) mContentAdapter.getContentManager()).setCategoryTitle(categoryTitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the superclass has built the view.
        loadFirstData();
        return view;
    }
}

/*
 * Shows the home screen, with featured videos as a header above a grid of video categories; the
 * layout and adapter are supplied to the shared VideosFragment base. Loading starts as soon as the
 * base class has built the view.
 */
package com.solsanor.gopro.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsanor.generic.fragment.VideosFragment;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.R;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.model.FeatureVideoManager;
import com.solsanor.gopro.model.VideoCategoryManager;

/**
 * Featured Fragment to display featured videos as a header with the video categories below
 */
public class FeaturedFragment extends VideosFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_featured;
    }

    @Override
    protected RecyclerViewWithHeaderAdapter getContentAdapter() {
        // The header source has pagination turned off, so it gets one page of featured videos
        // while only the categories below can load further pages.
        ContentManager headerManager = new FeatureVideoManager();
        headerManager.setEnablePagination(false);
        return new CategoryRecyclerViewAdapter(getActivity(), new VideoCategoryManager(), headerManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        loadFirstData();
        return v;
    }

}

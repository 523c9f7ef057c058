/*
 * Base fragment for a grid of videos that loads through a replaceable header-aware adapter and
 * shows an empty or no-connection message when a load fails or returns nothing. onCreateView binds
 * the views, builds the adapter and grid, and registers a local broadcast receiver that retries
 * when connectivity returns. A load goes loadFirstData, then reloadData, then
 * customAdapterBehavior, then the adapter's startLoadingData; its callback ends the loading
 * indicators and chooses the empty layout's state. Subclasses supply the layout and adapter, and
 * may add a search string or adapter settings. Selecting a video opens the detail activity.
 */
package com.solsanor.generic.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gopro.goprovr.R;
import com.solsanor.generic.adapter.RecyclerViewLoadingCallback;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.generic.view.ViewUtils;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.explore.OnVideoSelectedListener;
import com.solsanor.gopro.explore.VideoRecyclerViewAdapter;
import com.solsanor.gopro.explore.VideoViewHolder;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.myvideos.MyVideosFragment;
import com.solsanor.gopro.search.SearchFragment;

public abstract class VideosFragment extends Fragment {
    protected RecyclerView mContentRecyclerView;
    protected RecyclerViewWithHeaderAdapter mContentAdapter;
    protected View mEmptyLayout;
    protected TextView mEmptyText;
    protected TextView mEmptyTitle;
    private View mLoadingView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Grid column count; full-width rows take this many spans.
     */
    private int nbOfColumns = 2;
    private InternetChangedReceiver mInternetChangedReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        initBinding(view);
        initContentRecyclerView();
        // The guard keeps the receiver registered once per fragment instance even when the view is
        // recreated, since it is removed only in onDestroy.
        if(mInternetChangedReceiver == null) {
            mInternetChangedReceiver = new InternetChangedReceiver();
            LocalBroadcastManager.getInstance(GoPro.getContext()).registerReceiver(mInternetChangedReceiver, new IntentFilter(Constants.CONNEXION_AVAILABLE_AGAIN));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's clean-up methods run before the fragment goes away, so its registrations
        // do not outlive it.
        if(mContentAdapter != null && mContentAdapter instanceof VideoRecyclerViewAdapter) {
            ((VideoRecyclerViewAdapter)mContentAdapter).cleanRegistered();
        }
        if(mContentAdapter != null && mContentAdapter instanceof RecyclerViewWithHeaderAdapter) {
            mContentAdapter.cleanHeaderRegister();
        }
        if(mInternetChangedReceiver != null) {
            try {
                // A failure to unregister is only printed, and the field is cleared either way.
                LocalBroadcastManager.getInstance(GoPro.getContext()).unregisterReceiver(mInternetChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mInternetChangedReceiver = null;
    }

    protected abstract int getLayout();

    protected void initBinding(View view) {
        mEmptyLayout = view.findViewById(R.id.no_result_view);
        mEmptyText = (TextView) view.findViewById(R.id.no_result_text);
        mEmptyTitle = (TextView) view.findViewById(R.id.no_result_title);
        mContentRecyclerView = (RecyclerView) view.findViewById(R.id.content_recycler_view);
        mLoadingView = view.findViewById(R.id.loading_view);
        mSwipeRefreshLayout= (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
    }

    /**
     * Does nothing until initBinding has found the recycler view. Each call drops the current
     * adapter after cleaning it, takes a new one from getContentAdapter and installs a fresh grid
     * layout.
     */
    protected void initContentRecyclerView() {
        if(mContentRecyclerView != null) {
            if(mContentAdapter != null && mContentAdapter instanceof VideoRecyclerViewAdapter) {
                ((VideoRecyclerViewAdapter)mContentAdapter).cleanRegistered();
            }
            if(mContentAdapter != null) {
                mContentAdapter.cleanHeaderRegister();
            }
            mContentAdapter = getContentAdapter();
            // With 2 columns, a header, loading or empty row returns 2 and fills its row, while
            // items return 1 and sit two per row.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), nbOfColumns);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // view types 1, 3 and 4 span the whole row, type 2 takes one column
                    switch(mContentAdapter.getItemViewType(position)) {
                        case RecyclerViewWithHeaderAdapter.VIEW_TYPE_HEADER:
                        case RecyclerViewWithHeaderAdapter.VIEW_TYPE_LOADING:
                        case RecyclerViewWithHeaderAdapter.VIEW_TYPE_EMPTY:
                            return nbOfColumns;
                        case RecyclerViewWithHeaderAdapter.VIEW_TYPE_ITEM:
                            return 1;
                        default:
                            return -1;
                    }
                }
            });
            mContentRecyclerView.setLayoutManager(gridLayoutManager);
            mContentRecyclerView.setAdapter(mContentAdapter);

            // A swipe reloads without showing the loading view or hiding the empty layout, unlike
            // loadFirstData.
            if(mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                refreshItems();
                            }
                        }
                );
            }
        }
    }

    /**
     * Full reload: shows the loading view and hides the empty layout before loading. It runs after
     * a sort change and when connectivity returns.
     */
    protected void loadFirstData() {
        startLoading();
        if(mEmptyLayout != null) {
            mEmptyLayout.setVisibility(View.GONE);
        }
        reloadData();
    }

    /**
     * Hook run before every load so subclasses can set up the current adapter;
     * SortedVideosFragment applies its sort here.
     */
    protected void customAdapterBehavior() {}

    private void reloadData() {
        // With no adapter there is nothing to load, so only the loading state is ended.
        if(mContentAdapter == null) {
            loadingHasFinished();
        } else {
            mContentRecyclerView.invalidate();
            // Runs before startLoadingData so the subclass settings apply to this load.
            customAdapterBehavior();
            final RecyclerViewWithHeaderAdapter recyclerViewWithHeaderAdapter = mContentAdapter;   //in case for first load we switch to a different adapter
            mContentAdapter.startLoadingData(getSearchString(), new RecyclerViewLoadingCallback() {
                @Override
                public void done(Exception e) {
                    loadingHasFinished();
                    // Indicators are stopped first, but once the fragment is detached the string
                    // resources and empty layout are left alone.
                    if( getActivity() == null){
                        return;
                    }
                    // Reduces to: an error occurred or the list is empty. An error with 5 items
                    // shows the empty layout; no error with 0 items shows it; no error with 5
                    // items hides it. If the adapter was replaced during the load, neither branch
                    // runs and the stale result is ignored.
                    if(mContentAdapter != null && recyclerViewWithHeaderAdapter == mContentAdapter && ((e != null && mContentAdapter.getItemCount() != 0) || mContentAdapter.getItemCount() == 0)) {
                        if(mEmptyLayout != null ) {
                            if(mEmptyText != null && mEmptyTitle != null) {
                                // MyVideosFragment gets its no-media text. Other fragments get the
                                // no-internet text, except SearchFragment while online, which
                                // keeps whatever text the layout already holds.
                                if(VideosFragment.this instanceof MyVideosFragment) {
                                    mEmptyTitle.setText(getString(R.string.myMedia_noDataTitle));
                                    mEmptyText.setText(getString(R.string.myMedia_noDataSubtitle));
                                } else if(!(VideosFragment.this instanceof SearchFragment) || !Connectivity.hasInternetConnection(GoPro.getContext())) {
                                    mEmptyTitle.setText(getString(R.string.noInternet_title));
                                    mEmptyText.setText(getString(R.string.noInternet_subtitle));
                                }
                            }
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }else if(mContentAdapter != null && recyclerViewWithHeaderAdapter == mContentAdapter) {
                        if (mEmptyLayout != null) {
                            mEmptyLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    private void refreshItems(){
        reloadData();
    }

    /**
     * Ends both indicators: fades out the loading view and stops the swipe spinner.
     */
    private void loadingHasFinished(){
        stopLoading();
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    protected abstract RecyclerViewWithHeaderAdapter getContentAdapter();

    /**
     * Default query passed to startLoadingData; subclasses override it to search.
     */
    protected String getSearchString() {
        return "";
    }

    protected void startLoading() {
        // Alpha is reset to 1 because stopLoading hides the view by animating its alpha.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setAlpha(1);
    }

    protected void stopLoading() {
        if(mLoadingView != null && getContext() != null) {
            ViewUtils.animateViewAlpha(mLoadingView, false);
        }
    }


    /**
     * Receives the local connectivity-restored broadcast and retries only when the empty layout is
     * showing, meaning the last load failed or returned nothing.
     */
    public class InternetChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mEmptyLayout.getVisibility() == View.VISIBLE) {
                loadFirstData();
            }
        }
    }

    /**
     * Opens the detail screen with the video as JSON, download support off and the local sort flag
     * passed through.
     */
    protected OnVideoSelectedListener mVideoSelectedListener = new OnVideoSelectedListener() {
        @Override
        public void onVideoSelected(RecyclerViewWithHeaderAdapter who, Video video, boolean localSort, VideoViewHolder viewHolder) {
            final Intent intent = new Intent(getContext(), VideoDetailsActivity.class);
            intent.putExtra(VideoDetailsActivity.VIDEO_SUPPORT_DOWNLOAD_KEY, false);
            intent.putExtra(VideoDetailsActivity.VIDEO_LOCAL_SORT_KEY, localSort);
            intent.putExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY, video.getAsJson());
            startActivity(intent);

        }
    };
}

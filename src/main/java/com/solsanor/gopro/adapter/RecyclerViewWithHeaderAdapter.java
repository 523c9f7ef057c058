/*
 * Abstract list adapter with a featured pager header at position 0, then rows from the main
 * ContentManager, then a loading row while more pages exist. startLoadingData fetches the main
 * list and the header content in parallel. Each half sets its own flag and calls
 * loadingIsPartiallyDone, so the caller's completion fires once both have answered. Binding the
 * loading row calls loadNextPage, which appends the new page with range notifications. Any
 * recorded load error empties the list. Subclasses build the item, loading and empty view holders.
 */
package com.solsanor.gopro.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solsanor.generic.adapter.RecyclerViewLoadingCallback;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerClientCallback;
import com.solsanor.gopro.R;
import com.solsanor.gopro.explore.OnVideoSelectedListener;
import com.solsanor.gopro.home.FeaturedHeaderPagerAdapter;

import java.util.ArrayList;

import pers.medusa.circleindicator.widget.CircleIndicator;

public abstract class RecyclerViewWithHeaderAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final String LOG_TAG = RecyclerViewWithHeaderAdapter.class.getSimpleName();
    /**
     * Set when a fetch starts and cleared in its callback. It blocks overlapping startLoadingData
     * and loadNextPage calls. The header fetch does not touch it.
     */
    protected boolean loading = false;
    /**
     * Copied from hasNextPage of the last successful main-list answer.
     */
    protected boolean hasMoreData = false;
    protected OnVideoSelectedListener mOnVideoSelectedListener;

    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_ITEM = 2;
    public static final int VIEW_TYPE_LOADING = 3;
    public static final int VIEW_TYPE_EMPTY = 4;
    protected ContentManager mContentManager;
    protected ContentManager mHeaderContentManager;
    private FeaturedHeaderPagerAdapter mHeaderAdapter;
    protected String mSearchString;
    protected Context mContext;

    private boolean hasInternetConnection = true;
    private boolean headerIsLoaded = false;
    private boolean itemsAreLoaded = false;
    /**
     * Cleared at each startLoadingData. While the list holds anything, getItemCount returns 0.
     */
    private ArrayList<Exception> mLoadingExceptions = new ArrayList<>();
    /**
     * Kept between calls because the header and the items can finish in either order.
     */
    private RecyclerViewLoadingCallback mCallWhenLoadingComplete;

    /**
     * The header adapter exists from construction whenever there is a header manager, so a
     * listener set later is forwarded to it here.
     */
    public void setOnVideoSelectedListener(OnVideoSelectedListener listener) {
        this.mOnVideoSelectedListener = listener;
        if (mHeaderAdapter != null) {
            mHeaderAdapter.setOnVideoSelectedListener(mOnVideoSelectedListener);
        }
    }

    public RecyclerViewWithHeaderAdapter(Context context, ContentManager contentManager, ContentManager headerContentManager) {
        this.mContext = context;
        this.mContentManager = contentManager;
        this.mHeaderContentManager = headerContentManager;
        // The header adapter is built only when a header manager is given. With none, the header
        // counts as loaded.
        initHeaderContentManager();
    }

    public void cleanHeaderRegister() {
        if (mHeaderAdapter != null) {
            mHeaderAdapter.cleanRegister();
        }
    }

    protected void initHeaderContentManager() {
        if (mHeaderContentManager != null) {
            mHeaderAdapter = new FeaturedHeaderPagerAdapter(mContext, mHeaderContentManager);
            if (mOnVideoSelectedListener != null) {
                mHeaderAdapter.setOnVideoSelectedListener(mOnVideoSelectedListener);
            }
        }
    }

    private void registerLoadingException(Exception e) {
        if (e != null) {
            mLoadingExceptions.add(e);
        }
    }

    private Exception getLastLoadingException() {
        // The newest error, or null when there is none.
        return mLoadingExceptions.size() > 0 ? mLoadingExceptions.get(mLoadingExceptions.size() - 1): null;
    }
    /**
     * A non-null callback replaces the stored one, and the header side passes null so the items'
     * callback stays. Example: the header answers first and nothing fires because items are not
     * loaded. When the items answer, both flags are true and done gets the last error.
     */
    public void loadingIsPartiallyDone(RecyclerViewLoadingCallback callbackWhenCompleted) {
        if (callbackWhenCompleted != null) {
            mCallWhenLoadingComplete = callbackWhenCompleted;
        }
        if (isCompletelyLoaded() && mCallWhenLoadingComplete != null) {
            mCallWhenLoadingComplete.done(getLastLoadingException());
        }
    }

    public boolean isCompletelyLoaded() {
        // With no header manager, only the main list needs to be finished.
        return  (headerIsLoaded || mHeaderContentManager == null) && itemsAreLoaded && mContentManager.isLoaded();
    }

    public void startLoadingData(final RecyclerViewLoadingCallback completion) {
        startLoadingData("", completion);
    }

    public void startLoadingData(String searchString, final RecyclerViewLoadingCallback completion) {
        // If a load is already running or there is no manager, the call does nothing and
        // completion is never called.
        if (mContentManager != null && !loading) {
            loading = true;
            mLoadingExceptions.clear();
            // Both parts load again, so completion waits for both new answers.
            itemsAreLoaded = false;
            headerIsLoaded = false;
            mSearchString = searchString;
            mContentManager.getContent(mSearchString, 0, true, new ContentManagerClientCallback() {
                @Override
                public void done(ArrayList objects, Boolean hasNextPage, Exception e) {
                    // Cleared on failure too, so a later startLoadingData can retry.
                    loading = false;
                    if (e == null) {
                        hasMoreData = hasNextPage;
                    } else {
                        RecyclerViewWithHeaderAdapter.this.registerLoadingException(e);
                    }
                    notifyDataSetChanged();
                    itemsAreLoaded = true;
                    loadingIsPartiallyDone(completion);
                }
            });

            // Without a header adapter, headerIsLoaded stays false, but isCompletelyLoaded still
            // passes because the header manager is null too.
            if (mHeaderAdapter != null) {
                mHeaderAdapter.startLoadingData(new RecyclerViewLoadingCallback() {
                    @Override
                    public void done(Exception e) {
                        if (e != null) {
                            RecyclerViewWithHeaderAdapter.this.registerLoadingException(e);
                       }
                       headerIsLoaded = true;
                       loadingIsPartiallyDone(null);
                    }
                });
            }
        }

    }

    public void loadNextPage(final RecyclerViewLoadingCallback completion) {
        Log.d(LOG_TAG, "Loading next page started...");
        // An aborted call never calls its completion.
        if (loading) {
            Log.d(LOG_TAG, "[ABORTED] Already loading");
        } else {
            loading = true;
            mContentManager.getContentForNextPage(mSearchString, new ContentManagerClientCallback() {
                @Override
                public void done(ArrayList objects, Boolean hasNextPage, Exception e) {
                    if (e == null) {
                        Log.d(LOG_TAG, "[SUCCESS] Loaded " + mContentManager.getLastLoadCount() + " elements!");
                        loading = false;
                        hasMoreData = hasNextPage;
                        // The new items follow the old ones, where the loading row was (a
                        // subclass may have no header row); that row goes when no page follows.
                        int start = getItemCount() - (hasLoadingItem() ? 1 : 0) - mContentManager.getLastLoadCount();
                        if (!hasLoadingItem()) {
                            notifyItemRemoved(start);
                        }
                        notifyItemRangeInserted(start, mContentManager.getLastLoadCount());
                        // Moved down, the loading row is not bound again; changed, its bind asks
                        // for the next page after a page that brought rows.
                        if (hasLoadingItem() && mContentManager.getLastLoadCount() > 0) {
                            notifyItemChanged(getItemCount() - 1);
                        }
                    } else {
                        // On failure nothing is notified and hasMoreData is left alone, so the
                        // loading row stays.
                        loading = false;
                        Log.d(LOG_TAG, "[FAILURE]");
                        e.printStackTrace();
                    }
                    // Completion gets null on success and the error otherwise.
                    if (completion != null) {
                        completion.done(e);
                    }
                }
            });
        }
    }

    public abstract VH onCreateItemViewHolder(ViewGroup parent);

    /**
     * This cast is unchecked under erasure, so subclasses must treat the header holder as a
     * HeaderViewHolder.
     */
    public VH onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_featured_video_pager, parent, false);
        HeaderViewHolder vh = new HeaderViewHolder(v);
        return (VH) vh;
    }

    public abstract VH onCreateLoadingViewHolder(ViewGroup parent);

    public abstract VH onCreateEmptyViewHolder(ViewGroup parent);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent);
        } else if (viewType == VIEW_TYPE_ITEM) {
            return onCreateItemViewHolder(parent);
        } else if (viewType == VIEW_TYPE_LOADING) {
            return onCreateLoadingViewHolder(parent);
        } else if (viewType == VIEW_TYPE_EMPTY) {
            return onCreateEmptyViewHolder(parent);
        }
        // An unknown view type yields null.
        return null;
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, even when the list is empty.
        return position == 0
                ? VIEW_TYPE_HEADER
                : hasLoadingItem() && isLastPosition(position) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    protected boolean hasLoadingItem() {
        // A loading row needs more pages and at least one item already shown.
        return hasMoreData && mContentManager.getCount() > 0;
    }

    protected boolean isLastPosition(int position) {
        return position == getItemCount() -1;
    }

    public abstract void onBindItemViewHolder(VH holder, int position);

    public Object getItemObjectAtPosition(int position) {
        // Shifted by one because the header takes position 0.
        return mContentManager.getObjectAtIndex(position -1);
    }

    public abstract void onBindLoadingViewHolder(VH holder);

    public void onBindHeaderViewHolder(VH holder) {
        // The pager adapter and indicator are attached only the first time a header holder is
        // bound, so rebinding keeps the current page.
        if (((HeaderViewHolder) holder).mViewPager.getAdapter() == null) {
            ((HeaderViewHolder) holder).mViewPager.setAdapter(mHeaderAdapter);
            final CircleIndicator circleIndicator = ((HeaderViewHolder) holder).mPagerIndicator;
            if (circleIndicator != null) {
                circleIndicator.setViewPager(((HeaderViewHolder) holder).mViewPager);
            }
        }

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                onBindHeaderViewHolder(holder);
                break;
            case VIEW_TYPE_ITEM:
                onBindItemViewHolder(holder, position);
                break;
            case VIEW_TYPE_LOADING:
                onBindLoadingViewHolder(holder);
                // Showing the loading row is what fetches the next page. Repeated binds are
                // dropped by loadNextPage's loading guard.
                if (hasMoreData) {
                    loadNextPage(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        int result = 0;
        // Counts: before any answer, 1 (header only). Loaded and empty, 1. Four items with more
        // pages, 1+4+1=6. Four items with no more pages, 5.
        if (getLastLoadingException() != null) {
            result = 0;
        } else if (mContentManager.getCount() == 0 && mContentManager.isLoaded()) {
            result = 1;
        } else {
            result = (1 /*header*/ + mContentManager.getCount() + (!hasLoadingItem() ? 0 : 1 /*Loading item*/));
        }
         return result;
    }

    public ContentManager getContentManager() {
        return mContentManager;
    }

    public ContentManager getHeaderContentManager() {
        return mHeaderContentManager;
    }

    /**
     * The pager indicator may be absent from the layout, and onBindHeaderViewHolder checks it for
     * null.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        ViewPager mViewPager;
        CircleIndicator mPagerIndicator;

        public HeaderViewHolder(View v) {
            super(v);
            mViewPager = (ViewPager) v.findViewById(R.id.featured_view_pager);
            mPagerIndicator = (CircleIndicator) v.findViewById(R.id.pager_indicator);
        }

    }
}

/*
 * Switches the screen between a trending-search list and live search results as the user types
 * into the toolbar SearchView. Each text change stores the query and rebuilds the content list
 * through the base class. For a non-empty query it also shows loading and schedules loadFirstData
 * half a second later, cancelling any earlier pending load. getContentAdapter decides which list
 * is visible: an empty query hides the results and shows the trending list, and any other query
 * builds a SearchRecyclerViewAdapter over a SearchVideoManager given this fragment. Counts
 * arriving through onSearchResultCount are matched against the current query before the no-result
 * message is shown.
 */
package com.solsanor.gopro.search;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.solsanor.generic.fragment.VideosFragment;
import com.solsanor.gopro.R;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.model.SearchVideoManager;

public class SearchFragment extends VideosFragment implements TrendingSearchViewHolder.TrendingViewHolderClickListener, SearchCountListener {
    /**
     * Starts empty so the first adapter build shows the trending list rather than results.
     */
    private String mSearchString = "";
    private RecyclerView mRecyclerView;
    private SearchView mSearchView;
    /**
     * Bound to the looper of the thread that creates the fragment; used only to delay and cancel
     * search loads.
     */
    private Handler mHandler = new Handler();
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            loadFirstData();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_search;
    }

    @Override
    protected RecyclerViewWithHeaderAdapter getContentAdapter() {
        SearchRecyclerViewAdapter adapter = null;
        // A null or empty query returns no adapter, leaving the results hidden and the trending
        // list visible.
        if (mSearchString != null && !mSearchString.isEmpty()) {
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            adapter = new SearchRecyclerViewAdapter(getContext(), new SearchVideoManager(this));
            adapter.setOnVideoSelectedListener(mVideoSelectedListener);
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        return adapter;
    }

    @Override
    protected void initBinding(View rootView) {
        super.initBinding(rootView);
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(new TrendingSearchRecyclerAdapter(getContext(), this));
    }

    @Override
    public String getSearchString() {
        return mSearchString;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView)searchItem.getActionView();
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Debounce: typing s, u, r, f quickly cancels each pending load, so a single load
                // runs 500 ms after the last keystroke.
                mHandler.removeCallbacks(mSearchRunnable);
                mSearchString = newText;
                initContentRecyclerView();
                if (newText != null && !newText.isEmpty()) {
                    startLoading();
                    mHandler.postDelayed(mSearchRunnable, 500);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending load so loadFirstData cannot run after the fragment is destroyed.
        mHandler.removeCallbacks(mSearchRunnable);
    }

    @Override
    public void onTrendingClick(String trending) {
        // Setting the query changes the text, which reaches onQueryTextChange and starts a search;
        // mSearchView must already be set by onCreateOptionsMenu.
        mSearchView.setQuery(trending, true);
        // Keeps the search box expanded to show the chosen query, but without input focus.
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
    }

    @Override
    public void onSearchResultCount(int count, String searchString) {
        // Ignores counts that belong to a query the user has since changed.
        if (searchString.equals(mSearchString)) {
            if (count == 0) {
                String empty = getString(R.string.search_noResultSubtitle, searchString).toUpperCase();
                SpannableString spannable = new SpannableString(empty);
                // Both sides are upper-cased so the quoted query can be found; if the quoted SURF
                // starts at index 10, the colored span covers 11 to 15, the letters inside the
                // quotes.
                int start = empty.indexOf("\"" + searchString.toUpperCase() + "\"");
                // Context.getColor exists from API 23, so older versions go through Resources
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    spannable.setSpan(new ForegroundColorSpan(getContext().getColor(R.color.GPGopro)), start + 1, start + 1 + searchString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.GPGopro)), start + 1, start + 1 + searchString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                mEmptyText.setText(spannable);
                mEmptyTitle.setText(getString(R.string.search_noResultTitle));
                mEmptyLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyLayout.setVisibility(View.GONE);
            }
        }
    }
}

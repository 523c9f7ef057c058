/*
 * Shows a fixed list of trending searches: a title row at position 0 followed by six strings read
 * from resources when the adapter is built. The header row gets a view holder with no click
 * listener. Each cell's holder forwards taps to the listener passed in, which receives the tapped
 * text.
 */
package com.solsanor.gopro.search;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solsanor.gopro.R;

/**
 * Adapter to display the trending search item
 */
public class TrendingSearchRecyclerAdapter extends RecyclerView.Adapter<TrendingSearchViewHolder> {
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static int VIEW_HEADER = 1;
    private static int VIEW_CELL = 2;
    private String[] trendingSearch;
    private Context mContext;
    private TrendingSearchViewHolder.TrendingViewHolderClickListener mListener;

    public TrendingSearchRecyclerAdapter(Context context, TrendingSearchViewHolder.TrendingViewHolderClickListener listener) {
        mContext = context;
        mListener = listener;
        Resources res = context.getResources();
        trendingSearch = new String[]{
          res.getString(R.string.search_trend1),
          res.getString(R.string.search_trend2),
          res.getString(R.string.search_trend3),
          res.getString(R.string.search_trend4),
          res.getString(R.string.search_trend5),
          res.getString(R.string.search_trend6)
        };
    }

    @Override
    public TrendingSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TrendingSearchViewHolder vh;
        // The header holder is built without a listener so the title row ignores taps.
        if (viewType == VIEW_HEADER) {
            vh = new TrendingSearchViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_header_trending, parent, false), null);
        } else {
            vh = new TrendingSearchViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_trending, parent, false), mListener);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(TrendingSearchViewHolder holder, int position) {
        if (position == 0) {
            holder.setText(mContext.getString(R.string.search_trendingSearchTitle));
        } else {
            // Offset by the header: position 1 shows search_trend1 and position 6 shows
            // search_trend6.
            holder.setText(trendingSearch[position-1]);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_HEADER;
        } else {
            return VIEW_CELL;
        }
    }

    @Override
    public int getItemCount() {
        // Six trends plus the header gives 7 rows.
        return trendingSearch.length + 1;
    }

}

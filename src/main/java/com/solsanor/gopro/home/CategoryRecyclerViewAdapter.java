/*
 * Binds video categories into a grid under a header, on top of a base adapter that decides which
 * positions are header, item, loading or empty. The base class calls the three create methods to
 * inflate the matching layout and the bind method to fill a category cell from the content
 * manager. Tapping a cell's image opens the category explorer with that category's id and title.
 */
package com.solsanor.gopro.home;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.R;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.explore.ExploreCategoryActivity;
import com.solsanor.gopro.model.VideoCategory;

/**
 * Category Recycler Adapter, extending the RecyclerViewWithHeaderAdapter
 */
public class CategoryRecyclerViewAdapter extends RecyclerViewWithHeaderAdapter<CategoryRecyclerViewAdapter.ViewHolder> {
    /**
     * ViewHolder container
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextView;

        /**
         * One holder type wraps item, loading and empty views alike, because the base adapter is
         * typed to a single holder; the two fields are looked up from the inflated view, and only
         * the item layout's fields are read, in onBindItemViewHolder.
         */
        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.item_image_view);
            mTextView = (TextView) v.findViewById(R.id.item_title_text_view);
        }
    }

    public CategoryRecyclerViewAdapter(Context context, ContentManager contentManager, ContentManager headerContentManager) {
        super(context,contentManager,headerContentManager);

    }

    @Override
    public ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // Inflating with attachToRoot false takes layout params from the parent but leaves adding
        // the view to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_video_category, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public ViewHolder onCreateLoadingViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_loading, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public ViewHolder onCreateEmptyViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_empty, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindItemViewHolder(ViewHolder holder, int position) {
        // The cast expects the main content manager to hold VideoCategory objects; when the lookup
        // yields null nothing is bound and the holder keeps what it showed before.
        final VideoCategory object = (VideoCategory) getItemObjectAtPosition(position);
        if (object != null) {

            // set text
            holder.mTextView.setText(object.getTitle());

            // set click listener
            holder.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the final category, so each tap opens the category
                    // bound at that moment; the extras use literal keys, so the reading activity
                    // must spell them the same way.
                    Intent intent = new Intent(mContext, ExploreCategoryActivity.class);
                    intent.putExtra("CATEGORY_ID_EXTRA", object.getId());
                    intent.putExtra("CATEGORY_TITLE_EXTRA", object.getTitle());
                    mContext.startActivity(intent);
                }
            });

            // set image
            Glide.with(mContext)
                    .load(GPRestAPI.getGlideUrlWithAuthentication(object.getThumbnailURL()))
                    .into(holder.mImageView);
        }

    }

    /**
     * Loading cells have nothing to fill, so the inflated placeholder layout is shown as is.
     */
    @Override
    public void onBindLoadingViewHolder(ViewHolder holder) {
    }
}

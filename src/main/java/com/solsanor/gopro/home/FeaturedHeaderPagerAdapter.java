/*
 * Feeds a ViewPager with one page per featured video from a content manager. startLoadingData
 * fetches content and notifies the pager, which then calls getCount and instantiateItem. Each page
 * gets a refresh callback registered on its Video, so later changes to that video redraw the page.
 * The callbacks are kept in a map keyed by video, so destroyItem and cleanRegister can unregister
 * them. A click flag shared by all pages lets only one detail screen open per second.
 */
package com.solsanor.gopro.home;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solsanor.generic.adapter.RecyclerViewLoadingCallback;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerClientCallback;
import com.solsanor.generic.utils.Units;
import com.solsanor.gopro.R;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.explore.OnVideoSelectedListener;
import com.solsanor.gopro.model.Video;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Featured Pager Container Adapter
 */
public class FeaturedHeaderPagerAdapter extends PagerAdapter {
    private Context mContext;
    private ContentManager mContentManager;
    /**
     * Maps each instantiated video to the callback registered for it; entries are replaced when a
     * page is rebuilt but never removed, so the map covers every video shown so far.
     */
    private ConcurrentHashMap<Video, Video.VideoRefreshCallback> mVideoRefreshCallbackHashMap;
    private boolean loading;
    private boolean hasMoreData;
    private OnVideoSelectedListener mOnVideoSelectedListener;
    /**
     * Shared by all pages: one tap anywhere in the pager blocks further detail launches until the
     * one second reset runs.
     */
    private boolean mAlreadyClicked = false;

    public void setOnVideoSelectedListener(OnVideoSelectedListener onVideoSelectedListener) {
        this.mOnVideoSelectedListener = onVideoSelectedListener;
    }

    /**
     * Default Constructor
     *
     * @param context        of the Activity
     * @param contentManager to get content from
     */
    public FeaturedHeaderPagerAdapter(Context context, ContentManager contentManager) {
        mContext = context;
        mContentManager = contentManager;
        mVideoRefreshCallbackHashMap = new ConcurrentHashMap<Video, Video.VideoRefreshCallback>();
    }

    /**
     * Start Loading Data to display in the PagerAdapter
     *
     * @param completion callback
     */
    public void startLoadingData(final RecyclerViewLoadingCallback completion) {
        // getContent is called with an empty string, 0 and true; with no content manager nothing
        // is requested and the completion is never called.
        loading = true;
        if (mContentManager != null) {
            mContentManager.getContent("", 0, true, new ContentManagerClientCallback() {
                @Override
                public void done(ArrayList objects, Boolean hasNextPage, Exception e) {
                    loading = false;
                    // Only a successful load updates hasMoreData and notifies the pager, which
                    // makes it re-read getCount; the completion gets the exception either way, so
                    // the caller can react to failures.
                    if (e == null) {
                        hasMoreData = hasNextPage;
                        notifyDataSetChanged();
                    }
                    if (completion != null) {
                        completion.done(e);
                    }
                }
            });
        }
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The page is added to the pager container here, and the layout itself is returned as the
        // page key that isViewFromObject matches by identity.
        final Video video = (Video) mContentManager.getObjectAtIndex(position);
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.pager_item_featured_video_pager, collection, false);
        collection.addView(layout);

        // unregister changes if there are
        if (mVideoRefreshCallbackHashMap.get(video) != null) {
            video.unregisterChanges(mVideoRefreshCallbackHashMap.get(video));
        }

        // create callback
        Video.VideoRefreshCallback videoRefreshCallback = new Video.VideoRefreshCallback() {
            @Override
            public void refresh(final Video video) {
                // set text
                TextView titleView = (TextView) layout.findViewById(R.id.item_title_text_view);
                titleView.setText(video.getTitle());
                TextView subtitleView = ((TextView) layout.findViewById(R.id.item_subtitle_text_view));
                subtitleView.setText(video.getSubtitle());

                // set Likes and Views
                TextView likesView = (TextView) layout.findViewById(R.id.item_number_of_likes);
                likesView.setText(Units.formatNumber(video.getLikes()));
                TextView viewsView = (TextView) layout.findViewById(R.id.item_number_of_views);
                viewsView.setText(Units.formatNumber(video.getViews()));

                // set image
                ImageView imageView = (ImageView) layout.findViewById(R.id.item_image_view);
                Glide.with(mContext)
                        .load(GPRestAPI.getGlideUrlWithAuthentication(video.getThumbnailUri().toString()))
                        .into(imageView);

                // set on click listener
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // avoid multiple clicks
                        if (!mAlreadyClicked) {
                            mAlreadyClicked = true;
                            Intent intent = new Intent(mContext, VideoDetailsActivity.class);
                            // The detail screen receives the whole video serialized as JSON rather
                            // than an id.
                            intent.putExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY, video.getAsJson());
                            mContext.startActivity(intent);
                            // reset already clicked after 1 second
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mAlreadyClicked = false;
                                }
                            }, 1000L);
                        }
                    }
                });
            }
        };
        // register changes
        video.registerChanges(videoRefreshCallback);
        // put in the Hashmap
        mVideoRefreshCallbackHashMap.put(video, videoRefreshCallback);
        // refresh
        videoRefreshCallback.refresh(video);
        // return the layout
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The video is looked up again by position, so the manager must still hold the same object
        // at that index as when the page was created; the map entry stays after unregistering.
        Video video = (Video) mContentManager.getObjectAtIndex(position);
        // unregister changes if there are
        if (mVideoRefreshCallbackHashMap.get(video) != null) {
            video.unregisterChanges(mVideoRefreshCallbackHashMap.get(video));
        }
        collection.removeView((View) view);
    }

    /**
     * Remove all callback registered
     */
    public void cleanRegister() {
        // Walks every video kept in the map and unregisters its callback, including videos whose
        // pages were already destroyed.
        for (Video v : mVideoRefreshCallbackHashMap.keySet()) {
            v.unregisterChanges(mVideoRefreshCallbackHashMap.get(v));
        }
    }

    @Override
    public int getCount() {
        // Zero pages without a content manager; otherwise the manager's count, which the pager
        // re-reads after startLoadingData notifies it.
        return mContentManager == null ? 0 : mContentManager.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

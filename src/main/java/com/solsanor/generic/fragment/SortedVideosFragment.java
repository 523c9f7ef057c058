/*
 * Adds a saved sort choice to the video list fragment. Each time the base class prepares a load,
 * the sort index is read from the default shared preferences and applied to both the adapter and
 * its content manager. A single-choice dialog lets the user pick a new order; the choice is saved,
 * the adapter is rebuilt and loading restarts from the beginning. Local sorting is read from
 * preferences only for MyVideosFragment.
 */
package com.solsanor.generic.fragment;

import android.content.SharedPreferences;
import android.support.annotation.StringRes;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gopro.goprovr.R;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.api.GPJSONFilterParams;
import com.solsanor.gopro.explore.VideoRecyclerViewAdapter;
import com.solsanor.gopro.model.VideoManager;
import com.solsanor.gopro.myvideos.MyVideosFragment;

public abstract class SortedVideosFragment extends VideosFragment {
    /**
     * Index into GPJSONFilterParams.getAvailableSortingOptions(); it indexes that array directly,
     * so it must stay within its bounds.
     */
    protected int mCurrentSortOrderIndex = 0;
    protected int mCurrentLocalSortIndex = 0;

    @Override
    protected void customAdapterBehavior() {
        super.customAdapterBehavior();
        mCurrentSortOrderIndex = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(Constants.PREFERENCES_SORT_ORDER, 0);
        // Other subclasses always get 0 here, so their sort is never local; a stored value of 1
        // means local.
        mCurrentLocalSortIndex = this instanceof MyVideosFragment ? PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(Constants.PREFERENCES_LOCAL_SORT, 0) : 0;

        // Only VideoRecyclerViewAdapter is given the order and local flag, but the content manager
        // below is cast to VideoManager with no check, so every adapter used here must return one.
        if(mContentAdapter instanceof VideoRecyclerViewAdapter) {
            //noinspection deprecation
            ((VideoRecyclerViewAdapter)mContentAdapter).setVideoOrder(GPJSONFilterParams.getAvailableSortingOptions()[mCurrentSortOrderIndex]);
            ((VideoRecyclerViewAdapter)mContentAdapter).setVideoLocal(mCurrentLocalSortIndex == 1);
        }
        //noinspection deprecation
        ((VideoManager)mContentAdapter.getContentManager()).setSortOrder(GPJSONFilterParams.getSortingOptionForKey(GPJSONFilterParams.getAvailableSortingOptions()[mCurrentSortOrderIndex]));
        ((VideoManager)mContentAdapter.getContentManager()).setSortLocal(mCurrentLocalSortIndex == 1);
    }

    /**
     * Turns each sorting option's string resource id into its text in the same order, so a dialog
     * position equals a sort index.
     */
    protected CharSequence[] sortingOptionsTitles() {
        final @StringRes int[] optionIds = GPJSONFilterParams.getAvailableSortingOptions();
        final CharSequence[] results = new CharSequence[optionIds.length];
        for (int i = 0; i < optionIds.length; i++) {
            results[i] = getString(optionIds[i]);
        }
        return results;
    }

    public void displaySortOptions() {
        new MaterialDialog.Builder(getContext())
                .title(R.string.android_explore_sort_title)
                .items(sortingOptionsTitles())
                .itemsCallbackSingleChoice(mCurrentSortOrderIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Save the pick before rebuilding: loadFirstData leads to
                        // customAdapterBehavior, which reads the index back from preferences, and
                        // apply() updates the in-memory preferences at once.
                        mCurrentSortOrderIndex = which;
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putInt(Constants.PREFERENCES_SORT_ORDER, which);
                        editor.apply();
                        // Builds a new adapter, cleaning the old one's registrations first, so the
                        // new order starts from an empty list.
                        initContentRecyclerView();
                        loadFirstData();
                        return true;
                    }
                })
                .alwaysCallSingleChoiceCallback()
                .show();
    }
}

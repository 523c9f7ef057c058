package com.solsanor.gopro.explore;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: a category shows its picks and its videos; the sort dialog reorders the grid, the detail row
 * follows, and the order is kept for the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreCategoryTest {

    private ExploreCategoryActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreCategoryActivity.class).putExtra("CATEGORY_TITLE_EXTRA", "Mountain");
        return Robolectric.buildActivity(ExploreCategoryActivity.class, intent).setup().get();
    }

    /** The grid's rows once loaded: "key detail-text detail-icon-visible" for each video. */
    private String rows(final RecyclerView grid, String first) {
        assertTrue(TestSupport.await(() -> grid.getChildCount() == 4 && first.equals(((Video) ((RecyclerViewWithHeaderAdapter) grid.getAdapter()).getItemObjectAtPosition(1)).getId())));
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i < 4; i++) {
            View item = grid.getChildAt(i);
            rows.append(((Video) ((RecyclerViewWithHeaderAdapter) grid.getAdapter()).getItemObjectAtPosition(i)).getId())
                    .append(' ').append(((TextView) item.findViewById(R.id.item_detail_number)).getText())
                    .append(' ').append(item.findViewById(R.id.item_detail_icon).getVisibility() == View.VISIBLE).append(';');
        }
        return rows.toString();
    }

    private void sortBy(ExploreCategoryActivity activity, int which) {
        shadowOf(activity).clickMenuItem(R.id.action_order);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    @Test
    public void categoryShowsPicksAndSortedVideos() throws Exception {
        TestSupport.server();
        ExploreCategoryActivity activity = open();
        assertEquals("Mountain", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RecyclerView grid = activity.findViewById(R.id.content_recycler_view);
        assertEquals("k05 2K true;k04 870 true;k06 190 true;", rows(grid, "k05"));
        ContentManager picks = ((RecyclerViewWithHeaderAdapter) grid.getAdapter()).getHeaderContentManager();
        assertEquals(2, picks.getCount());
        assertEquals("k04", ((Video) picks.getObjectAtIndex(0)).getId());
        assertEquals("k06", ((Video) picks.getObjectAtIndex(1)).getId());

        sortBy(activity, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("preferences_sort_order", 0));
        grid = activity.findViewById(R.id.content_recycler_view);
        assertEquals("k06 175 true;k05 151 true;k04 64 true;", rows(grid, "k06"));

        sortBy(activity, 2);
        assertEquals("k04 8/8/17 false;k05 1/19/17 false;k06 7/30/16 false;", rows(grid, "k04"));

        ExploreCategoryActivity again = open();
        assertEquals("k04 8/8/17 false;k05 1/19/17 false;k06 7/30/16 false;", rows(again.findViewById(R.id.content_recycler_view), "k04"));
    }
}

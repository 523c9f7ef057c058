/*
 * Robolectric test of the category screen for "Mountain", run against a freshly reset StubServer.
 * shown waits until the adapter has loaded, the grid has four children and the expected video is
 * in the first row; it then summarises the grid as a string of the header count followed by, for
 * each of the three videos, its key, its detail number and whether its detail icon is visible.
 * sortBy taps the order action and picks a row of the MaterialDialog list. The chosen row is
 * stored in the default shared preferences, and a fresh screen shows the same order.
 */
package com.solsanor.gopro.explore;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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
 * J5: a category's picks and videos; the sort dialog reorders the grid, the detail row follows, and
 * the order is kept for the next visit.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreCategoryTest {

    private static ExploreCategoryActivity open() {
        // The category title is passed in as an extra, and the screen's title view shows it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreCategoryActivity.class).putExtra("CATEGORY_TITLE_EXTRA", "Mountain");
        return Robolectric.buildActivity(ExploreCategoryActivity.class, intent).setup().get();
    }

    /** Once loaded with first on top: "number of picks|key detail icon;..." for the three videos. */
    private static String shown(ExploreCategoryActivity activity, String first) {
        RecyclerView grid = activity.findViewById(R.id.content_recycler_view);
        RecyclerViewWithHeaderAdapter adapter = (RecyclerViewWithHeaderAdapter) grid.getAdapter();
        // Position 0 is the header, so the three videos sit at positions 1 to 3 and the grid has 4
        // children. Waiting for the expected first key keeps the check from reading the grid
        // before the reordered answer arrives.
        assertTrue(TestSupport.await(() -> adapter.isCompletelyLoaded() && grid.getChildCount() == 4 && first.equals(((Video) adapter.getItemObjectAtPosition(1)).getId())));
        // The string starts with the number of items the header holds, here the category's picks.
        StringBuilder rows = new StringBuilder(adapter.getHeaderContentManager().getCount() + "|");
        for (int i = 1; i < 4; i++) {
            View item = grid.getChildAt(i);
            rows.append(((Video) adapter.getItemObjectAtPosition(i)).getId()).append(' ')
                    .append(((TextView) item.findViewById(R.id.item_detail_number)).getText()).append(' ')
                    .append(item.findViewById(R.id.item_detail_icon).getVisibility() == View.VISIBLE ? "icon;" : "-;");
        }
        return rows.toString();
    }

    private static void sortBy(ExploreCategoryActivity activity, int which) {
        shadowOf(activity).clickMenuItem(R.id.action_order);
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        // which is the 0-based row of the sort dialog.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    @Test
    public void categoryShowsPicksAndSortedVideos() throws Exception {
        TestSupport.server();
        ExploreCategoryActivity activity = open();
        assertEquals("Mountain", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Before any choice the grid uses the default order, and every row shows its detail icon.
        assertEquals("2|k05 2K icon;k04 870 icon;k06 190 icon;", shown(activity, "k05"));

        sortBy(activity, 1);
        // Picking row 1 stores 1 under "preferences_sort_order".
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("preferences_sort_order", 0));
        assertEquals("2|k06 175 icon;k05 151 icon;k04 64 icon;", shown(activity, "k06"));
        sortBy(activity, 2);
        // After row 2 the detail column shows dates and no icons.
        assertEquals("2|k04 8/8/17 -;k05 1/19/17 -;k06 7/30/16 -;", shown(activity, "k04"));
        // A newly opened screen reads the stored order and shows the same rows without sorting
        // again.
        assertEquals("2|k04 8/8/17 -;k05 1/19/17 -;k06 7/30/16 -;", shown(open(), "k04"));
    }
}

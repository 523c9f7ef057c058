/*
 * Drives the Explore grid of MainActivity through one long scenario against the server from
 * TestSupport.server(). It waits until the adapter reports a full load with five grid children:
 * the featured pager row, then four category rows. It then checks the order and titles of the
 * picks, clicks a pick and a category thumbnail, and reads the intents Robolectric records. The
 * later steps depend on the earlier ones. The view recorded through StatManager must land before
 * the refresh runs. The completion counter is read only after a settle window, so that a second
 * callback would be caught.
 */
package com.solsanor.gopro.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.model.StatManager;
import com.solsanor.gopro.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: featured picks in pick order above the server's categories with thumbnails; a pick opens its
 * details, a category its screen; pull to refresh reloads, and a reload completes once.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void exploreShowsPicksAndCategories() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.content_recycler_view);
        RecyclerViewWithHeaderAdapter adapter = (RecyclerViewWithHeaderAdapter) grid.getAdapter();
        // Both conditions are needed, because the later getChildAt calls require all five rows to
        // be laid out, not just the data to have arrived.
        assertTrue(TestSupport.await(() -> adapter.isCompletelyLoaded() && grid.getChildCount() == 5));
        // The header's content manager holds the featured videos, indexed in the order they are
        // picked.
        ContentManager picks = adapter.getHeaderContentManager();
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < picks.getCount(); i++) {
            keys.append(((Video) picks.getObjectAtIndex(i)).getId()).append(' ');
        }
        // The trailing space comes from appending a space after every id, the last one included.
        assertEquals("k07 k01 k05 k11 ", keys.toString());
        // Grid child 0 is the header row that holds the featured pager.
        ViewPager pager = grid.getChildAt(0).findViewById(R.id.featured_view_pager);
        assertEquals("Skydiving Formation", ((TextView) pager.getChildAt(0).findViewById(R.id.item_title_text_view)).getText().toString());
        String[] titles = {"Ocean", "Mountain", "Sky", "City"};
        for (int i = 0; i < titles.length; i++) {
            // The index is offset by one because child 0 is the header, so category i sits at grid
            // child i + 1.
            assertEquals(titles[i], ((TextView) grid.getChildAt(i + 1).findViewById(R.id.item_title_text_view)).getText().toString());
        }
        ImageView thumb = grid.getChildAt(1).findViewById(R.id.item_image_view);
        // Thumbnails arrive asynchronously, so the test polls until a drawable is set rather than
        // checking once.
        assertTrue(TestSupport.await(() -> thumb.getDrawable() != null));

        pager.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // category's intent.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solsanor.gopro.detail.VideoDetailsActivity", details.getComponent().getClassName());
        // The video travels as a JSON string extra, and only its key field is checked.
        assertTrue(details.getStringExtra("Video_JSON_OBJECT").contains("\"key\":\"k07\""));
        thumb.performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solsanor.gopro.explore.ExploreCategoryActivity", category.getComponent().getClassName());
        assertEquals("Ocean", category.getStringExtra("CATEGORY_TITLE_EXTRA"));

        // A pull (handed on as the spinner would once drawn) shows k01's new count.
        boolean[] viewed = {false};
        // The view is recorded and awaited before the refresh, so the server's count for k01 has
        // already changed when the reload reads it.
        StatManager.getInstance().viewAVideo("k01", 1000, () -> viewed[0] = true);
        assertTrue(TestSupport.await(() -> viewed[0]));
        // The listener sits in the private mListener field, so reflection is used to call the
        // registered OnRefreshListener directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // k01 is at index 1 of the picks (order k07 k01 k05 k11), so this waits until that
        // refreshed object carries the count the server now reports.
        assertTrue(TestSupport.await(() -> ((Video) picks.getObjectAtIndex(1)).getViews() == 413));

        // A reload is complete once, when both the picks and the categories have answered again.
        int[] completions = {0};
        // Calls the adapter's loader directly with a callback that counts completions.
        adapter.startLoadingData(e -> completions[0]++);
        assertTrue(TestSupport.await(() -> completions[0] > 0));
        // After the first completion, a 300 ms settle gives any second completion time to arrive,
        // so the count can be checked to be exactly one.
        TestSupport.settle(300);
        assertEquals(1, completions[0]);
    }
}

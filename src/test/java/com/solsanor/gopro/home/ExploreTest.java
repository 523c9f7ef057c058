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
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.explore.ExploreCategoryActivity;
import com.solsanor.gopro.model.StatManager;
import com.solsanor.gopro.model.Video;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4: Explore shows the featured picks in pick order above the server's categories with their
 * thumbnails; a pick opens its details, a category its screen; pull to refresh reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    @Test
    public void exploreShowsPicksAndCategories() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = main.findViewById(R.id.content_recycler_view);
        assertTrue(TestSupport.await(() -> grid.getAdapter().getItemCount() == 5 && grid.getChildCount() == 5));

        final ContentManager picks = ((RecyclerViewWithHeaderAdapter) grid.getAdapter()).getHeaderContentManager();
        String[] keys = {"k07", "k01", "k05", "k11"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((Video) picks.getObjectAtIndex(i)).getId());
        }
        ViewPager pager = grid.getChildAt(0).findViewById(R.id.featured_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Skydiving Formation", ((TextView) pager.getChildAt(0).findViewById(R.id.item_title_text_view)).getText().toString());
        assertEquals("3.1K", ((TextView) pager.getChildAt(0).findViewById(R.id.item_number_of_views)).getText().toString());

        String[] titles = {"Ocean", "Mountain", "Sky", "City"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i + 1).findViewById(R.id.item_title_text_view)).getText().toString());
        }
        final ImageView thumb = grid.getChildAt(1).findViewById(R.id.item_image_view);
        assertTrue(TestSupport.await(() -> thumb.getDrawable() != null));

        pager.getChildAt(0).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("k07", new JSONObject(details.getStringExtra("Video_JSON_OBJECT")).getString("key"));

        thumb.performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(ExploreCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("Ocean", category.getStringExtra("CATEGORY_TITLE_EXTRA"));

        // Another viewer watches k01; a pull to refresh shows the new count. The pull is handed to
        // the layout's listener as its spinner would once drawn (no drawing here).
        final boolean[] viewed = {false};
        StatManager.getInstance().viewAVideo("k01", 1000, () -> viewed[0] = true);
        assertTrue(TestSupport.await(() -> viewed[0]));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(TestSupport.await(() -> ((Video) picks.getObjectAtIndex(1)).getViews() == 413));
    }
}

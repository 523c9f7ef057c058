package com.solsanor.gopro.search;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.R;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: the trending list; a typed query searches after 500 ms; a trend tap searches it; no match
 * shows the no-result text with the query coloured; an empty page after a full one keeps the results;
 * a failed next page is asked again, and a next page's rows follow the first page's; while the
 * loading row stays on the screen, each page that brings rows is followed by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static String keys(RecyclerView results) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getItemCount(); i++) {
            keys.append(((Video) ((SearchRecyclerViewAdapter) results.getAdapter()).getItemObjectAtPosition(i + 1)).getId()).append(' ');
        }
        return keys.toString();
    }

    /** Main with the drawer's Search shown. */
    private static MainActivity openSearch() {
        // The loading circle animates for ever; unpaused frames would move the clock on their own.
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(1));
        TestSupport.settle(300);
        return main;
    }

    @Test
    public void searchFromQueryAndTrend() throws Exception {
        TestSupport.server();
        MainActivity main = openSearch();
        RecyclerView trends = main.findViewById(R.id.recycler_view);
        assertEquals(7, trends.getChildCount());
        TextView surf = trends.getChildAt(1).findViewById(R.id.text);
        assertEquals("surf", surf.getText().toString());

        SearchView searchView = (SearchView) main.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery("sky", false);
        RecyclerView results = main.findViewById(R.id.content_recycler_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", keys(results));
        assertTrue(TestSupport.await(() -> keys(results).equals("k07 k11 ")));
        assertEquals(View.GONE, trends.getVisibility());

        searchView.setQuery("", false);
        surf.performClick();
        assertEquals("surf", searchView.getQuery().toString());
        assertTrue(TestSupport.await(() -> keys(results).equals("k01 ")));

        searchView.setQuery("volcano", false);
        assertTrue(TestSupport.await(() -> main.findViewById(R.id.no_result_view).getVisibility() == View.VISIBLE));
        assertEquals("No results", ((TextView) main.findViewById(R.id.no_result_title)).getText().toString());
        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.no_result_text)).getText();
        assertEquals("NO VIDEO MATCHES \"VOLCANO\"", text.toString());
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("VOLCANO", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        assertEquals(main.getResources().getColor(R.color.GPGopro), span.getForegroundColor());

        // "th" matches 10 videos, one full page: the loading row asks for a second page, which is
        // empty; the 10 results stay and no no-result view covers them.
        searchView.setQuery("th", false);
        assertTrue(TestSupport.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 11));
        ContentManager search = ((SearchRecyclerViewAdapter) results.getAdapter()).getContentManager();
        results.scrollBy(0, 10000);
        assertTrue(TestSupport.await(() -> search.getLastLoadCount() == ContentManager.NO_RESULT_LOADED));
        TestSupport.settle(300);
        assertEquals(10, search.getCount());
        assertEquals(View.GONE, main.findViewById(R.id.no_result_view).getVisibility());

        // "a" matches 12. The second page first fails (the server answers 404); once it answers
        // again, the loading row asks again, and its 2 rows take the loading row's place.
        searchView.setQuery("a", false);
        assertTrue(TestSupport.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 11));
        ContentManager all = ((SearchRecyclerViewAdapter) results.getAdapter()).getContentManager();
        List<String> changes = new ArrayList<>();
        results.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("+" + start + " " + count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                changes.add("-" + start + " " + count);
            }
        });
        String server = System.getProperty(GPRestAPI.BASE_URL_PROPERTY);
        System.setProperty(GPRestAPI.BASE_URL_PROPERTY, server + "/gone");
        results.scrollBy(0, 10000);
        assertTrue(TestSupport.await(() -> all.getLastLoadCount() == ContentManager.NO_RESULT_LOADED));
        System.setProperty(GPRestAPI.BASE_URL_PROPERTY, server);
        results.scrollBy(0, -10000);
        TestSupport.settle(100);
        results.scrollBy(0, 10000);
        assertTrue(TestSupport.await(() -> all.getCount() == 12));
        assertEquals("[-10 1, +10 2]", changes.toString());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void pagesThatFitOnTheScreenAreFollowed() throws Exception {
        // 23 match "glacier": the first two pages and the loading row fit on the screen, so the row
        // is bound again after each page, and the third page's 3 rows take its place.
        StubServer stub = TestSupport.server();
        for (int i = 1; i <= 23; i++) {
            stub.putVideo(stub.video("k01").put("key", "g" + i).put("title", "Glacier " + i));
        }
        MainActivity main = openSearch();
        ((SearchView) main.getToolbar().getMenu().findItem(R.id.action_search).getActionView()).setQuery("glacier", false);
        RecyclerView results = main.findViewById(R.id.content_recycler_view);
        ContentManager glacier = ((SearchRecyclerViewAdapter) results.getAdapter()).getContentManager();
        assertTrue(TestSupport.await(() -> glacier.getCount() == 23));
        assertEquals(23, results.getAdapter().getItemCount());
    }
}

package com.solsanor.gopro.search;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.Video;

import android.os.Looper;
import java.time.Duration;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J6: the trending list; a typed query searches after 500 ms; a trend tap searches it; a query with
 * no match shows the no-result text with the query coloured.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static String keys(RecyclerView results) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getItemCount(); i++) {
            keys.append(((Video) ((SearchRecyclerViewAdapter) results.getAdapter()).getItemObjectAtPosition(i + 1)).getId()).append(' ');
        }
        return keys.toString().trim();
    }

    @Test
    public void searchFromQueryAndTrend() throws Exception {
        TestSupport.server();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mainActivity.onNavigationItemSelected(((NavigationView) mainActivity.findViewById(R.id.nav_view)).getMenu().getItem(1));
        TestSupport.settle(300);
        View root = mainActivity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView trends = root.findViewById(R.id.recycler_view);
        assertEquals(7, trends.getChildCount());
        assertEquals("Trending searches", ((TextView) trends.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("surf", ((TextView) trends.getChildAt(1).findViewById(R.id.text)).getText().toString());

        { ShadowLooper m = shadowOf(Looper.getMainLooper()); long a = android.os.SystemClock.uptimeMillis(); m.idleFor(Duration.ofMillis(490)); long b = android.os.SystemClock.uptimeMillis(); for (int i = 0; i < 20; i++) { Thread.sleep(20); m.idle(); } System.out.println("pre " + (b - a) + " " + (android.os.SystemClock.uptimeMillis() - b)); }
        SearchView searchView = (SearchView) mainActivity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery("sky", false);
        final RecyclerView results = root.findViewById(R.id.content_recycler_view);
        long t0 = android.os.SystemClock.uptimeMillis();
        System.out.println("now " + keys(results));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(Duration.ofMillis(490));
        System.out.println("clock " + (android.os.SystemClock.uptimeMillis() - t0));
        for (int i = 0; i < 20; i++) { Thread.sleep(20); main.idle(); }
        System.out.println("clock " + (android.os.SystemClock.uptimeMillis() - t0));
        assertEquals("", keys(results));
        assertTrue(TestSupport.await(() -> results.getAdapter().getItemCount() > 0));
        System.out.println("sky: " + keys(results));
        assertEquals(View.GONE, trends.getVisibility());

        searchView.setQuery("", false);
        assertEquals(View.VISIBLE, trends.getVisibility());
        trends.getChildAt(1).findViewById(R.id.text).performClick();
        assertEquals("surf", searchView.getQuery().toString());
        assertTrue(TestSupport.await(() -> results.getAdapter().getItemCount() > 0));
        System.out.println("surf: " + keys(results));

        searchView.setQuery("volcano", false);
        final View empty = root.findViewById(R.id.no_result_view);
        assertTrue(TestSupport.await(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals("No results", ((TextView) root.findViewById(R.id.no_result_title)).getText().toString());
        CharSequence text = ((TextView) root.findViewById(R.id.no_result_text)).getText();
        assertEquals("NO VIDEO MATCHES \"VOLCANO\"", text.toString());
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan span = spanned.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals("VOLCANO", text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
        assertEquals(mainActivity.getResources().getColor(R.color.GPGopro), span.getForegroundColor());
    }
}

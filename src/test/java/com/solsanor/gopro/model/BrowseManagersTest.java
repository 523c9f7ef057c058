/*
 * Exercises the paging content managers VideoManager, SearchVideoManager and FeatureVideoManager
 * through the helper load. load issues a first-page or next-page request and waits until the
 * callback appends one entry to answers. Each entry lists the ids of every object the callback
 * received, followed by the needNextPage flag, so successive pages show the cache growing. Because
 * answers is shared across a test, a test can also show that a callback never came, by checking
 * its size after a settle. Filter bodies are built by GPJSONFilterParams alone, with no server.
 */
package com.solsanor.gopro.model;

import com.solsanor.generic.model.ContentManager;
import com.solsanor.generic.model.ContentManagerClientCallback;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.api.GPJSONFilterParams;

import com.solsanor.gopro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The listing body; paging against the server: pages follow on in the chosen order until a short
 * page; search pages by ten; an unmatched search loads nothing, not even the last search's results;
 * a category's picks keep those with no category; a video that cannot be fetched fails its page.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseManagersTest {
    /**
     * Holds one entry per callback across a whole test.
     */
    private final List<String> answers = new ArrayList<>();

    /** Loads the first or next page: "keys|needNextPage" of the whole cache. */
    private String load(ContentManager manager, String search, boolean nextPage) {
        // Noting the size before the request lets load pick out its own answer while earlier
        // entries stay in the list.
        int before = answers.size();
        ContentManagerClientCallback callback = (objects, needNextPage, e) -> {
            StringBuilder keys = new StringBuilder();
            for (Object video : objects) {
                keys.append(((Video) video).getId()).append(' ');
            }
            answers.add(keys + "|" + needNextPage);
        };
        if (nextPage) {
            manager.getContentForNextPage(search, callback);
        } else {
            manager.getContent(search, 0, true, callback);
        }
        // The await result is ignored; if nothing arrives, load returns "none", and the caller's
        // assertEquals reports the mismatch.
        TestSupport.await(() -> answers.size() > before);
        return answers.size() > before ? answers.get(before) : "none";
    }

    @Test
    public void filterBodyCarriesPagingOrderAndQuery() throws Exception {
        // Start 10, limit 5 and the most-liked order give likes DESC, and query_string joins the
        // fourth argument then the second with &, giving "balloon&Sky".
        assertEquals("{\"start\":10,\"limit\":5,\"order\":{\"likes\":\"DESC\"},\"query_string\":\"balloon&Sky\"}", GPJSONFilterParams.getJSONFilterParams(10, "Sky",
                GPJSONFilterParams.getSortingOptionForKey(GPJSONFilterParams.ORDER_MOST_LIKED), "balloon", 5).getJSONObject("filter").toString());
        // With a null second argument, a null order and an empty query, no query_string key is
        // written and the order comes out as views DESC.
        assertEquals("{\"start\":0,\"limit\":30,\"order\":{\"views\":\"DESC\"}}", GPJSONFilterParams.getJSONFilterParams(0, null, null, "", 30).getJSONObject("filter").toString());
    }

    @Test
    public void videoPagesFollowOnInOrderUntilAShortPage() throws Exception {
        TestSupport.server();
        VideoManager manager = new VideoManager();
        // With five per page and twelve videos, the pages hold 5, 5 and 2; the short third page
        // turns needNextPage false.
        manager.setNbObjectPerPage(5);
        manager.setSortOrder(GPJSONFilterParams.getSortingOptionForKey(GPJSONFilterParams.ORDER_MOST_LIKED));
        assertEquals("k07 k06 k05 k11 k02 |true", load(manager, "", false));
        assertEquals("k07 k06 k05 k11 k02 k08 k04 k12 k09 k01 |true", load(manager, "", true));
        assertEquals("k07 k06 k05 k11 k02 k08 k04 k12 k09 k01 k10 k03 |false", load(manager, "", true));
        // After the short page, a further next-page request must not answer: after 300 ms, answers
        // still holds only the three earlier entries.
        manager.getContentForNextPage("", (objects, needNextPage, e) -> answers.add("more"));
        TestSupport.settle(300);
        assertEquals(3, answers.size());
    }

    @Test
    public void searchPagesByTen() throws Exception {
        TestSupport.server();
        List<String> counts = new ArrayList<>();
        // The listener records "count searchString"; the expected list shows one record per new
        // search, with the first page's size, and none for next pages.
        SearchVideoManager manager = new SearchVideoManager((count, searchString) -> counts.add(count + " " + searchString));
        // Twelve matches for "a" arrive as pages of 10 and then 2.
        assertEquals("k07 k05 k11 k02 k10 k04 k12 k08 k09 k01 |true", load(manager, "a", false));
        assertEquals("k07 k05 k11 k02 k10 k04 k12 k08 k09 k01 k03 k06 |false", load(manager, "a", true));
        // A new search that matches nothing leaves none of the last one's results.
        assertEquals("|false", load(manager, "volcano", false));
        assertEquals("[10 a, 0 volcano]", counts.toString());
    }

    @Test
    public void picksOfACategoryKeepThoseWithoutOneAndAFailedVideoFailsThePage() throws Exception {
        StubServer server = TestSupport.server();
        // Without k04's category field, k04 must still appear among the Ocean picks.
        server.removeField("k04", "category");
        FeatureVideoManager picks = new FeatureVideoManager();
        picks.category = "Ocean";
        // With pagination off, a single answer carries every pick and needNextPage is false.
        picks.setEnablePagination(false);
        assertEquals("k02 k03 k04 |false", load(picks, "", false));

        Exception[] failure = {null};
        // A request mixing a fetchable id with one the server cannot serve must end in an error
        // for the whole request.
        VideoManager.getVideos(new ArrayList<>(Arrays.asList("k01", "k99")), (videos, e) -> failure[0] = e);
        assertTrue(TestSupport.await(() -> failure[0] != null));
    }
}

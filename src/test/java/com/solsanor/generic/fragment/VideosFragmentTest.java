/*
 * Drives MainActivity under Robolectric against a stub server. Connectivity is faked through the
 * shadow ConnectivityManager, the API base URL is swapped through a system property, and
 * connectivity broadcasts are sent by hand to move the fragment from offline, to still offline, to
 * back online.
 */
package com.solsanor.generic.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.api.GPRestAPI;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A failed load shows the no-internet empty view; J15: once the connection comes back (and only
 * then), a list showing its empty view reloads.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    /**
     * The empty view's title and body, joined by " / " as emptyView formats them.
     */
    private static final String NO_INTERNET = "No internet connection / Check your connection and try again.";

    private static String emptyView(MainActivity main) {
        // The await result is ignored here; if the view never appears, the next line returns
        // "hidden" so the failed assertEquals says so.
        TestSupport.await(() -> main.findViewById(R.id.no_result_view).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.no_result_view).getVisibility() != View.VISIBLE ? "hidden"
                : ((TextView) main.findViewById(R.id.no_result_title)).getText() + " / " + ((TextView) main.findViewById(R.id.no_result_text)).getText();
    }

    private static void connectivityChanged() {
        // Announces the change the way the system does, so the connectivity receiver runs; settle
        // gives the reload time to happen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle(500);
    }

    @Test
    public void emptyListReloadsWhenConnectionComesBack() throws Exception {
        StubServer server = TestSupport.server();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline phase.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // An unreachable path makes the first load fail while Connectivity reports offline.
        System.setProperty(GPRestAPI.BASE_URL_PROPERTY, server.baseUrl() + "/unreachable");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(NO_INTERNET, emptyView(main));
        // The server answers again, but a change that leaves the phone offline reloads nothing.
        System.setProperty(GPRestAPI.BASE_URL_PROPERTY, server.baseUrl());
        connectivityChanged();
        assertEquals(NO_INTERNET, emptyView(main));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        connectivityChanged();
        RecyclerView grid = main.findViewById(R.id.content_recycler_view);
        // Waiting for the stub server's 5 items shows that the reload happened.
        assertTrue(TestSupport.await(() -> grid.getAdapter().getItemCount() == 5));
        assertEquals(View.GONE, main.findViewById(R.id.no_result_view).getVisibility());
    }
}

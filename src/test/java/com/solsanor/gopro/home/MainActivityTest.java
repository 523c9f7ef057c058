/*
 * Checks MainActivity's navigation drawer by calling onNavigationItemSelected directly with items
 * from the NavigationView menu, then reading which fragment sits in R.id.container. Each test
 * starts the server and builds a fresh activity. setUp and select both settle for 300 ms, so
 * fragment transactions and posted work finish before anything is asserted. One test walks through
 * the tabs, the toolbar menu and Back handling; the other recreates the activity and counts the
 * fragments left in the container.
 */
package com.solsanor.gopro.home;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.myvideos.MyVideosFragment;
import com.solsanor.gopro.search.SearchFragment;
import com.solsanor.gopro.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J3: the drawer switches Explore, Search, My media and Settings; Back from another tab returns to
 * Explore, Back on Explore asks for a second Back; the menu is the current fragment's; the tab
 * survives recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built in setUp for each test; after recreate(), get() returns the rebuilt activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Settling lets the initial Explore fragment commit before the first assertion.
        TestSupport.settle(300);
    }

    /**
     * Menu item order is 0 Explore, 1 Search, 2 My media, 3 Settings, as the first test checks
     * against the ids.
     */
    private Menu drawerMenu() {
        return ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu();
    }

    private Fragment shownFragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void select(int index) {
        // Calls the activity's handler directly rather than clicking, so the drawer never has to
        // be opened.
        controller.get().onNavigationItemSelected(drawerMenu().getItem(index));
        TestSupport.settle(300);
    }

    @Test
    public void drawerSwitchesTabsAndBackReturnsToExplore() {
        assertTrue(shownFragment() instanceof FeaturedFragment);
        Class<?>[] tabs = {FeaturedFragment.class, SearchFragment.class, MyVideosFragment.class, SettingsFragment.class};
        int[] ids = {R.id.action_explore, R.id.action_search, R.id.action_mymedia, R.id.action_settings};
        // Walks from Settings back down to Explore, checking each menu id at its index and that
        // selecting it puts that fragment class in the container.
        for (int i = tabs.length - 1; i >= 0; i--) {
            assertEquals(ids[i], drawerMenu().getItem(i).getItemId());
            select(i);
            assertEquals(tabs[i], shownFragment().getClass());
        }
        select(1);
        // Once Search is shown, its action_search item must appear in the toolbar menu.
        assertNotNull(controller.get().getToolbar().getMenu().findItem(R.id.action_search));

        select(3);
        // Back from a tab other than Explore must return to Explore and check Explore's drawer
        // item again.
        controller.get().onBackPressed();
        TestSupport.settle(300);
        assertTrue(shownFragment() instanceof FeaturedFragment);
        assertTrue(drawerMenu().getItem(0).isChecked());

        // A Back press on Explore shows the quit toast but leaves the activity running.
        controller.get().onBackPressed();
        assertEquals(controller.get().getString(R.string.android_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void tabSurvivesRecreation() {
        select(1);
        // recreate() destroys and rebuilds the activity from its saved state.
        controller.recreate();
        TestSupport.settle(300);
        assertTrue(shownFragment() instanceof SearchFragment);
        // Counting fragments by container id would catch a restored fragment being added alongside
        // a new one; exactly one must remain.
        int inContainer = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            inContainer += fragment.getId() == R.id.container ? 1 : 0;
        }
        assertEquals(1, inContainer);
    }
}

/*
 * Hosts the drawer navigation and swaps one content fragment at a time into the container:
 * explore, search, my videos and settings, tracked by a tab index from 0 to 3 that is saved across
 * recreation. The options menu and its item clicks are handed to whichever fragment is current.
 * Back first closes an open drawer, then returns to explore from any other tab. On explore, a
 * second press within three seconds moves the task to the back.
 */
package com.solsanor.gopro.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;
import com.solsanor.gopro.myvideos.MyVideosFragment;
import com.solsanor.gopro.search.SearchFragment;
import com.solsanor.gopro.settings.SettingsFragment;

public class MainActivity extends GPActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Bundle key under which onSaveInstanceState stores the tab index that onCreate reads back.
     */
    public static final String CURRENT_TAB_INDEX_KEY = "CurrentTabIndex";

    /**
     * Also used as the index into the navigation menu items, so the menu order must match explore,
     * search, my videos and settings.
     */
    private int mCurrentTab = 0;
    private ViewGroup mContainer;
    private Fragment mCurrentFragment;
    private int[] tabIcons = {
            R.drawable.exploreexplore,
            R.drawable.searchsearch,
            R.drawable.settingssettings,
    };

    /**
     * Set by the first back press on explore and cleared three seconds later; a second press while
     * it is true moves the task to the back.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("");

        // Set Toolbar, DrawerLayout
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hide soft keyboard when the drawer is open
                hideSoftKeyboard();
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Set Navigation
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mContainer = (ViewGroup) findViewById(R.id.container);

        // A saved index of 0 is skipped, which changes nothing since 0 is already the default; for
        // example, a saved 2 reopens my videos.
        if ((savedInstanceState != null) && (savedInstanceState.getInt(CURRENT_TAB_INDEX_KEY) != 0)) {
            mCurrentTab = savedInstanceState.getInt(CURRENT_TAB_INDEX_KEY);
        }

        // Replacing drops the fragment that a recreation restored into the container.
        mCurrentFragment = getFragment(mCurrentTab);
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.container, mCurrentFragment).commit();

        // Checks the drawer item for the restored tab, so the highlight matches the fragment just
        // placed in the container.
        navigationView.getMenu().getItem(mCurrentTab).setChecked(true);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation item clicks here.
        int id = item.getItemId();

        Fragment targetFragment = null;

        // Each known item sets both the tab index and a fresh fragment; an unknown id leaves
        // targetFragment null, so nothing is loaded but the drawer still closes.
        switch (id) {
            case R.id.action_explore:
                mCurrentTab = 0;
                targetFragment = new FeaturedFragment();
                break;
            case R.id.action_search:
                mCurrentTab = 1;
                targetFragment = new SearchFragment();
                break;
            case R.id.action_mymedia:
                mCurrentTab = 2;
                targetFragment = new MyVideosFragment();
                break;
            case R.id.action_settings:
                mCurrentTab = 3;
                targetFragment = new SettingsFragment();
                break;
        }

        // Comparing classes avoids rebuilding the screen already shown; for example, choosing
        // search while on search only closes the drawer.
        if ((targetFragment != null) && (!targetFragment.getClass().equals(mCurrentFragment.getClass()))) {
            loadFragment(targetFragment);
            mCurrentFragment = targetFragment;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Maps a tab index to a new fragment instance and returns null for any index outside 0 to 3.
     */
    private Fragment getFragment(int mCurrentTab) {
        Fragment fragment;
        switch (mCurrentTab) {
            case 0:
                fragment = new FeaturedFragment();
                break;
            case 1:
                fragment = new SearchFragment();
                break;
            case 2:
                fragment = new MyVideosFragment();
                break;
            case 3:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    private void loadFragment(Fragment targetFragment) {
        if (targetFragment != null) {
            // When the manager knows no fragments yet, the target is added; otherwise it replaces
            // the container's content with an open transition.
            if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() == 0) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, targetFragment).commit();
            } else {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.replace(R.id.container, targetFragment);
                fragmentTransaction.commit();
            }

            // Invalidate to update the menu of the fragment
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mCurrentFragment instanceof FeaturedFragment) {
            // Example: the first press on explore shows the toast and sets exit; a second press
            // within 3 * 1000 = 3000 ms sends the app to the background without finishing it,
            // otherwise the delayed runnable resets exit and the toast shows again.
            if (exit) {
                moveTaskToBack(true);
            } else {
                Toast.makeText(this, R.string.android_again_to_quit, Toast.LENGTH_SHORT).show();
                exit = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exit = false;
                    }
                }, 3 * 1000);
            }

        } else {
            // From any other tab, back goes to explore, resetting the index, menu check and
            // fragment together so the drawer highlight and the handed-off menu agree.
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            mCurrentTab = 0;
            navigationView.getMenu().getItem(mCurrentTab).setChecked(true);
            mCurrentFragment = new FeaturedFragment();
            loadFragment(mCurrentFragment);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The current fragment fills the menu using the activity's inflater; returning true always
        // lets the menu show.
        mCurrentFragment.onCreateOptionsMenu(menu, inflater);
        return true;
    }

    /**
     * by default it delegate that to the current fragment
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mCurrentFragment.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the tab index that onCreate reads back when the activity is recreated.
        outState.putInt(CURRENT_TAB_INDEX_KEY, mCurrentTab);
    }
}

/*
 * Opens Main on its Settings tab against the stub server and clicks preference rows as a user
 * would. click() finds a preference's row by key in the shown fragment's list and returns the
 * intent the click started. The about test builds each started SettingsActivity or
 * WebViewSettingsActivity from those intents in turn, so each screen is opened from the one before
 * it.
 */
package com.solsanor.gopro.settings;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: the Settings tab keeps the loop switch and replays onboarding; About shows the version and
 * leads to Legal, whose entries open their asset pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /** Taps the entry's row in the shown list and returns the screen it started. */
    private static Intent click(FragmentActivity activity, String key) {
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = fragment.getListView();
        // The list's adapter maps a preference key to its adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // entry must be on screen when clicked.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.settle(100);
        // This is null if the click started no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Main with the Settings tab chosen in the drawer. */
    private static MainActivity settingsTab() throws Exception {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Settings item is picked by its menu id, not by its position in the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_settings));
        TestSupport.settle(300);
        return main;
    }

    @Test
    public void tabKeepsLoopSwitchAndReplaysOnboarding() throws Exception {
        MainActivity main = settingsTab();
        // The switch starts off, so one click turns it on.
        click(main, "preferences_loop_videos");
        // The key the player reads for looping.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("preferences_loop_videos", false));

        Intent onboarding = click(main, "onboarding");
        assertEquals(OnBoardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // fromSettings is the extra that makes onboarding return to Settings instead of opening
        // Main.
        assertTrue(onboarding.getBooleanExtra("fromSettings", false));
    }

    @Test
    public void aboutShowsVersionAndLegalOpensAssetPages() throws Exception {
        MainActivity main = settingsTab();

        Intent aboutIntent = click(main, "about");
        // The root key tells SettingsActivity which preference screen to show.
        assertEquals("about", aboutIntent.getStringExtra("SETTINGS_ROOT_KEY_EXTRA"));
        SettingsActivity about = Robolectric.buildActivity(SettingsActivity.class, aboutIntent).setup().get();
        assertEquals(main.getString(R.string.setting_root_about), about.getTitleView().getText().toString());
        SettingsFragment aboutFragment = (SettingsFragment) about.getSupportFragmentManager().findFragmentById(R.id.container);
        // The version entry's summary carries the app's version name.
        assertEquals("1.0.151", aboutFragment.findPreference("version").getSummary());

        Intent legalIntent = click(about, "legal");
        assertEquals("legal", legalIntent.getStringExtra("SETTINGS_ROOT_KEY_EXTRA"));
        SettingsActivity legal = Robolectric.buildActivity(SettingsActivity.class, legalIntent).setup().get();

        // keys and titles are index-aligned, and each key also names its HTML page under licenses
        // in the assets.
        String[] keys = {"terms", "license", "privacy"};
        int[] titles = {R.string.setting_about_TermsOfUse, R.string.setting_about_LicenseAgreement, R.string.setting_about_privacyPolicy};
        for (int i = 0; i < keys.length; i++) {
            Intent pageIntent = click(legal, keys[i]);
            WebViewSettingsActivity page = Robolectric.buildActivity(WebViewSettingsActivity.class, pageIntent).setup().get();
            assertEquals(legal.getString(titles[i]), page.getTitleView().getText().toString());
            // The asset path cut from this URL is opened and read. read() returns -1 only at the
            // end of the stream, so a missing or empty page fails the check.
            String url = "file:///android_asset/licenses/" + keys[i] + ".html";
            assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
            // The page the URL names is in the assets.
            assertTrue(page.getAssets().open(url.substring("file:///android_asset/".length())).read() >= 0);
        }
    }
}

/*
 * Checks, under Robolectric, that the Settings log out entry is hidden while signed out and that
 * clicking it after sign-in wipes the session and local data. The test starts MainActivity signed
 * out, then signs in through TestSupport, likes a video, downloads one file from the stub server
 * and plants a thumbnail file. It then clicks log out and checks the user fields, the stored user
 * preference, the download directory, the like and the thumbnails folder. The tear-down destroys
 * the activity and logs out again.
 */
package com.solsanor.gopro.settings;

import android.support.design.widget.NavigationView;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.TokenManager;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.stubserver.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J13 (logout part): "log out" shows only when signed in, and clears the account, the liked
 * cache, the downloads and the thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogoutTest {
    /**
     * Built by the test itself, then driven through pause, stop and destroy in tearDown.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // UserManager is a singleton, so logging out here keeps signed-in state from reaching the
        // next test in the same process.
        UserManager.getInstance().logout();
    }

    /** Opens the Settings tab anew (from Explore) and returns its log out entry. */
    private Preference logoutEntry() {
        MainActivity main = controller.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0));
        // Selecting Explore first and then Settings puts a new SettingsFragment in the container,
        // so the entry reflects the current sign-in state.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(3));
        // Gives the fragment transaction time to commit before the container is read.
        TestSupport.settle(200);
        return ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).findPreference("logout");
    }

    @Test
    public void shownWhenSignedInAndClearsAccountLikesDownloadsAndThumbnails() throws Exception {
        StubServer server = TestSupport.server();
        // Starts signed out so the first check sees the hidden entry.
        UserManager.getInstance().logout();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(logoutEntry().isVisible());
        TestSupport.signIn();
        UserManager.getInstance().modifyLikedVideo("k01", true);
        String url = server.baseUrl() + "/media/k01/k01-480p.mp4";
        MediaDownloadManager.downloadFile(url, server.video("k01").toString());
        // Waits for the download to finish so the download directory has a file for logout to
        // remove.
        assertTrue(TestSupport.await(() -> MediaDownloadManager.isFileDownloaded(url)));
        File thumbnails = GoPro.getContext().getFileStreamPath("thumbnails");
        thumbnails.mkdir();
        // A hand-made file: logout must empty the folder even of files it did not create itself.
        new File(thumbnails, "handmade.mp4[timestamp]1").createNewFile();

        // Reopens the tab after sign-in so the entry is rebuilt visible.
        Preference logout = logoutEntry();
        assertTrue(logout.isVisible());
        logout.performClick();

        // The same preference object hides itself after the click, without reopening the tab.
        assertFalse(logout.isVisible());
        assertFalse(UserManager.getInstance().isUserLoggedIn);
        assertNull(TokenManager.currentUserToken());
        assertNull(UserManager.getInstance().getUserId());
        assertNull(PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString("preferences_user", null));
        // An empty array, not null, so the directory must still exist, only with no files in it.
        assertArrayEquals(new String[0], new File(MediaDownloadManager.getDownloadDirectory()).list());
        assertFalse(UserManager.getInstance().isVideoLiked("k01"));
        assertArrayEquals(new String[0], thumbnails.list());
    }
}

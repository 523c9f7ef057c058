/*
 * Checks My media with a shared folder set up the same way for each test: one file created by hand
 * and one video downloaded from the server with its JSON. This lets the list mix the user's videos
 * with local files. openMyMedia builds a new MainActivity, selects drawer item 2 and returns the
 * container fragment. Each controller is kept in opened so tearDown can pause, stop and destroy
 * it. awaitListed polls the adapter's content manager until the ids match and then asserts, so a
 * failure shows the last list seen. pickOption opens the order dialog from the toolbar and returns
 * the rows checked before the pick. controller.pause().resume() makes the fragment react to a
 * sign-in or sign-out made elsewhere.
 */
package com.solsanor.gopro.myvideos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solsanor.generic.model.ContentManager;
import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.adapter.RecyclerViewWithHeaderAdapter;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.home.MainActivity;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.stubserver.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8: My media signed out (panel) and signed in (own videos, then files nobody downloaded), again
 * after signing out and in, its sort and all/local dialog, and the storage permission prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MyVideosFragmentTest {
    /**
     * The default order lists five server videos, then the hand-made file under its file name; the
     * downloaded k01 gets no second entry.
     */
    private static final String BY_VIEWS = "k07 k11 k04 k09 k01 handmade.mp4 ";
    /**
     * Every activity built by openMyMedia, so each one is ended in tearDown.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
    /**
     * The most recently opened activity, used by pickOption and the sign-in steps.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServer server = TestSupport.server();
        String url = server.baseUrl() + "/media/k01/k01-480p.mp4";
        UserManager.getInstance().logout();
        // One file put in the folder by hand, one downloaded (its JSON kept).
        new File(MediaDownloadManager.getDownloadDirectory(), "handmade.mp4").createNewFile();
        // Downloading with the video JSON marks the file as downloaded; the test waits until
        // isFileDownloaded agrees.
        MediaDownloadManager.downloadFile(url, server.video("k01").toString());
        assertTrue(TestSupport.await(() -> MediaDownloadManager.isFileDownloaded(url)));
    }

    @After
    public void tearDown() {
        // Ends the screens, so their lists stop listening for video changes.
        for (ActivityController<MainActivity> screen : opened) {
            screen.pause().stop().destroy();
        }
        UserManager.getInstance().logout();
    }

    private MyVideosFragment openMyMedia() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        controller.get().onNavigationItemSelected(((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().getItem(2));
        TestSupport.settle(200);
        return (MyVideosFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void signIn() {
        TestSupport.signIn();
    }

    /** Waits until the list holds the videos with these ids, in this order. */
    private void awaitListed(MyVideosFragment fragment, String ids) {
        StringBuilder listed = new StringBuilder();
        // The builder is cleared on every poll, so it ends up holding only the last look, which
        // the assertion below compares.
        TestSupport.await(() -> {
            listed.setLength(0);
            RecyclerView.Adapter adapter = ((RecyclerView) fragment.getView().findViewById(R.id.content_recycler_view)).getAdapter();
            // An adapter that is not set yet counts as an empty list.
            ContentManager manager = adapter == null ? null : ((RecyclerViewWithHeaderAdapter) adapter).getContentManager();
            for (int i = 0; manager != null && i < manager.getCount(); i++) {
                listed.append(((Video) manager.getObjectAtIndex(i)).getId()).append(' ');
            }
            return listed.toString().equals(ids);
        });
        // The await result is not checked; this assertion gives a readable failure that shows the
        // last list seen.
        assertEquals(ids, listed.toString());
    }

    @Test
    public void signedOutPanelThenSignInAsksStorageAndListsOwnVideosAndLocalFiles() throws Exception {
        // Asked once per process: this test starts as a new process would.
        Field asked = MyVideosFragment.class.getDeclaredField("mPermissionsAsked");
        // The field is static, so it is set on a null target.
        asked.setAccessible(true);
        asked.set(null, false);
        MyVideosFragment fragment = openMyMedia();
        View root = fragment.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.not_connected_view).getVisibility());
        assertEquals(fragment.getString(R.string.android_userLogin_explanationSubtitle),
                ((TextView) root.findViewById(R.id.subtitle)).getText().toString());
        // While signed out, the order item is absent from the toolbar menu.
        assertNull(controller.get().getToolbar().getMenu().findItem(R.id.action_order));
        root.findViewById(R.id.signup).performClick();
        // Sign up starts an activity whose data is login_url.
        assertEquals(fragment.getString(R.string.login_url), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        root.findViewById(R.id.login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // Pause and resume let the fragment see the sign-in that happened outside it.
        controller.pause().resume();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Denying the read permission shows the not-authorized toast, yet the listed ids still
        // match BY_VIEWS.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(fragment.getString(R.string.android_error_local_not_authorized), ShadowToast.getTextOfLatestToast());
        awaitListed(fragment, BY_VIEWS);
        assertEquals(View.GONE, root.findViewById(R.id.not_connected_view).getVisibility());
        assertNotNull(controller.get().getToolbar().getMenu().findItem(R.id.action_order));
    }

    /** Opens the sort and all/local dialog from the menu, picks a row; returns the rows shown checked. */
    private String pickOption(int row) {
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_order));
        // Rows are read from the MaterialDialog's list adapter.
        ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        String checked = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a string of the indexes whose radio is checked; for example "04" means rows 0
            // and 4 were checked.
            checked += ((RadioButton) list.getAdapter().getView(i, null, list).findViewById(R.id.control)).isChecked() ? i : "";
        }
        // Clicks the chosen row through the list, as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return checked;
    }

    @Test
    public void sortAndLocalChoicesChangeTheListAndAreKept() {
        // Granted up front, so no permission prompt interrupts the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn();
        MyVideosFragment fragment = openMyMedia();
        awaitListed(fragment, BY_VIEWS);
        // Signed out and in again while the screen lives on: the list loads again.
        UserManager.getInstance().logout();
        controller.pause().resume();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.not_connected_view).getVisibility());
        // Signing out deletes the download; the folder watch's reload comes before signing in.
        TestSupport.settle(500);
        signIn();
        controller.pause().resume();
        awaitListed(fragment, BY_VIEWS);

        // Rows 0 and 4 are checked before the pick; row 2 reorders the list to the ids awaited
        // next.
        assertEquals("04", pickOption(2));
        awaitListed(fragment, "k07 k04 k11 k01 k09 handmade.mp4 ");
        // Row 2 is now kept checked with 4; row 5 changes the list to just the folder's files, the
        // downloaded one named by its id.
        assertEquals("24", pickOption(5));
        String local = "";
        for (String name : new File(MediaDownloadManager.getDownloadDirectory()).list()) {
            local += (name.startsWith("k01") ? "k01" : name) + " ";
        }
        awaitListed(fragment, local);

        // A newly opened My media keeps the choices: it lists the same local files, and rows 2 and
        // 5 show as checked.
        awaitListed(openMyMedia(), local);
        assertEquals("25", pickOption(3));
    }
}

/*
 * Robolectric tests of the like button on video k02's details screen, run against a freshly reset
 * StubServer. setUp signs out and records k02's starting like count, and assertLiked compares the
 * button's colour and text, and then the server's count, against that baseline plus one when
 * liked. The first test likes the video through StatManager before the screen opens, so the screen
 * must show the server's state. The second test taps like while signed out, follows the sign-in
 * screen that opens and expects the like once both screens are resumed. openDetails must run in
 * each test, because tearDown destroys the controller it sets.
 */
package com.solsanor.gopro.detail;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.model.StatManager;
import com.solsanor.gopro.model.UserManager;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.model.VideoManager;
import com.solsanor.gopro.myvideos.MyVideoActivity;
import com.solsanor.gopro.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9 (like part): like and unlike against the server, the server's liked state on open, and a
 * like asked for while signed out, applied once the user has signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailsLikeTest {
    private StubServer server;
    /**
     * The baseline, read just after the reset and before any like, against which assertLiked
     * computes the expected counts.
     */
    private int likes;
    /**
     * Set by openDetails and destroyed in tearDown.
     */
    private ActivityController<VideoDetailsActivity> controller;
    /**
     * Only the signed-out test sets this, which is why tearDown checks it for null.
     */
    private ActivityController<MyVideoActivity> myMedia;
    private Button like;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Signs out before every test, so both tests start from the same state whatever an earlier
        // test left.
        UserManager.getInstance().logout();
        likes = server.video("k02").getInt("likes");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        if (myMedia != null) {
            myMedia.pause().stop().destroy();
        }
        UserManager.getInstance().logout();
    }

    private void signIn() {
        TestSupport.signIn();
    }

    /** Opens the details of k02 as a list does, with the video as the app fetched it. */
    private void openDetails() {
        final Video[] video = {null};
        // Fetches the video through VideoManager, so the intent carries the JSON as the app builds
        // it, including whatever liked state the server reports.
        VideoManager.getVideo("k02", (v, e) -> video[0] = v);
        assertTrue(TestSupport.await(() -> video[0] != null));
        Intent intent = new Intent().putExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY, video[0].getAsJson());
        controller = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup();
        like = controller.get().findViewById(R.id.like_button);
    }

    /** Waits until the server's count and the button (count and colour) show the like state. */
    private void assertLiked(boolean liked) throws Exception {
        // Liked means the GPGopro colour and the baseline plus one; for example, a baseline of 10
        // expects "11", and an unliked video expects "10" in GPWhite.
        int color = controller.get().getResources().getColor(liked ? R.color.GPGopro : R.color.GPWhite);
        String count = String.valueOf(likes + (liked ? 1 : 0));
        assertTrue(TestSupport.await(() -> like.getCurrentTextColor() == color && like.getText().toString().equals(count)));
        // The server's count is checked only after the button agrees, so the like request has had
        // time to arrive.
        assertEquals(likes + (liked ? 1 : 0), server.video("k02").getInt("likes"));
    }

    @Test
    public void signedInLikeTogglesFromTheServersState() throws Exception {
        signIn();
        final boolean[] sent = {false};
        // The like is sent before the screen opens, so assertLiked(true) can pass only if the
        // screen reads the liked state from the server.
        StatManager.getInstance().likeAVideo("k02", () -> sent[0] = true);
        assertTrue(TestSupport.await(() -> sent[0]));
        openDetails();
        assertLiked(true);
        // Each tap toggles the state, and the server's count follows each time.
        like.performClick();
        assertLiked(false);
        like.performClick();
        assertLiked(true);
    }

    @Test
    public void signedOutLikeSignsInThroughMyMediaThenLikes() throws Exception {
        openDetails();
        like.performClick();
        // Signed out, the tap starts MyVideoActivity instead of sending a like.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), intent.getComponent().getClassName());
        myMedia = Robolectric.buildActivity(MyVideoActivity.class, intent).setup();
        assertEquals(myMedia.get().getString(R.string.userLogin_explanationSubtitleLike),
                ((TextView) myMedia.get().findViewById(R.id.subtitle)).getText().toString());

        signIn();
        // Pausing and resuming acts as a return to the sign-in screen, which finishes once a user
        // is signed in.
        myMedia.pause().resume();
        assertTrue(myMedia.get().isFinishing());
        // Resuming the details screen after the sign-in is what applies the like it held back.
        controller.pause().resume();
        assertLiked(true);
    }
}

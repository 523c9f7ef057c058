/*
 * Exercises the player activity under Robolectric. open() builds it from an intent, checks that
 * the player is only initialized until the 360° surface is created, then waits for playback. tap()
 * and the seek bar's listener drive the controls, the controller drives the lifecycle, and views()
 * reads the stub server's count to check the view stat sent on leaving. The tests share the
 * controller and activity fields that open() fills, so open() (or a direct build) comes first.
 */
package com.solsanor.gopro.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.download.MediaDownloadManager;
import com.solsanor.gopro.model.Video;
import com.solsanor.gopro.model.VideoManager;
import com.solsanor.gopro.stubserver.StubServer;
import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11 and the player's part of J15: the video prepares once the 360° view's texture exists; taps,
 * the seek bar and its times (h:mm:ss from an hour, else mm:ss), a lost and regained connection
 * after leaving and coming back, HMD mode, looping, and the view stat on leaving; a video with
 * nothing to play is not prepared.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Kept so that the stream test can take the activity through pause, stop, restart, start and
     * resume.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity activity;

    /** Opens the player as a screen does, then plays the display's part: the surface is created. */
    private MediaPlayer open(Intent intent) {
        // Every source reports 3,725,000 ms (1 h 2 min 5 s, shown as "1:02:05") and takes 300 ms
        // to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3725000, 300));
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        // Before the surface exists, the player has its data source but has not been prepared.
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(activity.mMediaPlayer).getState());
        // No GL runs here, so the surface callbacks are called by hand; preparation and playback
        // follow them.
        activity.getSurfaceView().onSurfaceCreated(null, null);
        activity.getSurfaceView().onSurfaceChanged(null, 1000, 500);
        assertTrue(TestSupport.await(activity.mMediaPlayer::isPlaying));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        return activity.mMediaPlayer;
    }

    /** A tap; after it the system reports the bars the window flags ask for. */
    private void tap(long pause) {
        long time = SystemClock.uptimeMillis();
        // A DOWN and an UP at (150, 150), 50 ms apart, make one short tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150, 150, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 150, 150, 0));
        TestSupport.settle(pause);
        View decor = activity.getWindow().getDecorView();
        decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
    }

    private static int views(StubServer server) {
        try {
            // Reads k01's view count straight from the stub server. Any checked exception is
            // rethrown unchecked, so the helper can be used inside await lambdas.
            return server.video("k01").getInt("views");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void streamPlaysWithControlsAndResumesWhenTheConnectionComesBack() throws Exception {
        StubServer server = TestSupport.server();
        int views = views(server);
        // A one-element array lets the callback lambda store the video, since captured locals must
        // be effectively final.
        Video[] video = {null};
        VideoManager.getVideo("k01", (v, e) -> video[0] = v);
        assertTrue(TestSupport.await(() -> video[0] != null));
        // The details screen is built from the fetched video's JSON, and its play button's started
        // intent is what open() receives.
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class,
                new Intent().putExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY, video[0].getAsJson())).setup().get();
        details.findViewById(R.id.play_button).performClick();
        MediaPlayer player = open(shadowOf(details).getNextStartedActivity());
        // A streamed video plays its 480p file from the server's media path.
        assertEquals(DataSource.toDataSource(server.baseUrl() + "/media/k01/k01-480p.mp4"), shadowOf(player).getDataSource());

        tap(400);
        // The first tap clears FULLSCREEN, so the system bars come back with the controls.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        TestSupport.settle(600);
        // After a further 600 ms the controls are fully opaque.
        assertEquals(1, activity.findViewById(R.id.mediaControllerLayout).getAlpha(), 0);
        assertEquals("1:02:05", ((TextView) activity.findViewById(R.id.total_time)).getText().toString());
        ImageButton button = activity.findViewById(R.id.play_pause_button);
        // Two taps 100 ms apart pause playback and show the play icon; the same pair then resumes
        // playback and shows pause.
        tap(100);
        tap(400);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        tap(100);
        tap(400);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        // A touch on the bar released without a move leaves playback where it is.
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        int playing = player.getCurrentPosition();
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestSupport.settle(100);
        // The check is >= because playback keeps running during the 100 ms settle.
        assertTrue(player.getCurrentPosition() >= playing);
        // The bar is in thousandths of the duration; the time shows at once, the seek follows.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        // 500 of 1000 is half of 3,725,000 ms, which is 1,862,500 ms; its 1862 whole seconds show
        // as 31:02.
        assertEquals("31:02", ((TextView) activity.findViewById(R.id.current_time)).getText().toString());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestSupport.settle(100);
        // The one-second window allows for playback running on after the seek lands.
        assertTrue(player.getCurrentPosition() >= 1862500 && player.getCurrentPosition() < 1863500);

        // Away and back (the player pauses), then the connection drops and returns.
        controller.pause().stop().restart().start().resume();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Dropping the network and then raising an IO error, as a lost stream would, makes the
        // no-internet view appear.
        shadowOf(manager).setActiveNetworkInfo(null);
        TestSupport.settle(500);
        // The position is taken before the error, so the resume can be checked against it.
        int position = player.getCurrentPosition();
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet_view).getVisibility());
        shadowOf(manager).setActiveNetworkInfo(network);
        // The broadcast tells the activity the connection is back; it resumes playback and hides
        // the view.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestSupport.await(player::isPlaying));
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet_view).getVisibility());
        // Playback resumes within 500 ms of where it stopped, not from the start.
        assertTrue(player.getCurrentPosition() >= position && player.getCurrentPosition() < position + 500);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving sends the view stat, so the server's count rises by exactly one.
        assertTrue(TestSupport.await(() -> views(server) == views + 1));
    }

    @Test
    public void localFileInHmdModeLoopsAndClosesAtTheEnd() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("preferences_loop_videos", true).commit();
        MediaPlayer player = open(new Intent().putExtra("Video_LOCAL_PATH", "clip.mp4").putExtra(VideoPlayerActivity.VIDEO_MODE_HMD, true));
        // A local path is resolved relative to the download directory.
        assertEquals(DataSource.toDataSource(new File(MediaDownloadManager.getDownloadDirectory(), "clip.mp4").getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(KolorEyesVideoSurfaceView.VideoDisplayMode.MODE_HMD, activity.getSurfaceView().getVideoDisplayMode());

        // Completion is raised directly, and the activity finishes even though looping is on.
        shadowOf(player).invokeCompletionListener();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoWithNothingToPlayIsNotPrepared() throws Exception {
        JSONObject json = TestSupport.server().video("k01");
        // With no presets, the video has no source to play.
        json.remove("presets");
        activity = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("Video_JSON_OBJECT", json.toString())).setup().get();
        // As on a device, preparing a player that has no source throws.
        shadowOf(activity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Only surface creation is sent; the player must stay IDLE, neither given a source nor
        // prepared.
        activity.getSurfaceView().onSurfaceCreated(null, null);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(activity.mMediaPlayer).getState());
    }
}

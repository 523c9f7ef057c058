/*
 * Full-screen player for a single video, built on GPPlayerActivity; it reads the video from an
 * intent extra as either a JSON object or a local path. onCreate builds the video, can switch to
 * landscape HMD display, wires the system-UI listener and the media controller, then passes the
 * source to setDatasourceAndPrepare, and onPrepared starts playback. Taps toggle immersive full
 * screen, and a listener on system-UI visibility fades the toolbar and shows or hides the
 * controller to match. Buffering and errors drive the loading state and a no-internet view. A
 * broadcast registered from onStart to onStop re-prepares from scratch when the connection
 * returns, and the base onPrepared then seeks back to the saved position. Back or Up finishes the
 * screen and records the reached position as a play stat.
 */
package com.solsanor.gopro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;
import com.solsanor.generic.listener.LBOnGestureListener;
import com.solsanor.generic.listener.LBOnTapListener;
import com.solsanor.generic.media.LBMediaController;
import com.solsanor.generic.utils.Connectivity;
import com.solsanor.generic.utils.Screen;
import com.solsanor.generic.view.ViewUtils;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.R;
import com.solsanor.gopro.detail.VideoDetailsActivity;
import com.solsanor.gopro.model.LocalVideo;
import com.solsanor.gopro.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends GPPlayerActivity implements LBOnTapListener {

    /**
     * Intent extra; when true, the screen is forced to landscape and the surface view switches to
     * HMD display mode.
     */
    public static final String VIDEO_MODE_HMD = "VIDEO_MODE_HMD";

    private LBMediaController mLBMediaController;
    private GestureDetector mGestureDetector;

    private Video mVideo;
    private View mNoInternetView;
    /**
     * True between BUFFERING_START and BUFFERING_END, so onSeekComplete leaves the loading state
     * alone while buffering continues.
     */
    private Boolean mIsBuffering = false;
    /**
     * Mirrors whether the system bars are hidden. Only the visibility listener updates it; taps
     * and the touch filter read it.
     */
    private boolean mFullScreenMode = true;
    private Toolbar mToolbar;
    /**
     * True only from onCreate until the first onResume, so the first resume enters full screen and
     * later resumes leave it.
     */
    private Boolean mFromCreate = false;
    /**
     * In landscape the navigation bar is not counted below the content, which changes the tap area
     * in dispatchTouchEvent.
     */
    private boolean mLandscape = false;

    private ConnectionChangeReceiver mConnectionChangeReceiver;

    /**
     * Any broadcast matching the filter from onStart calls internetIsBack, which does nothing
     * unless the no-internet view is showing.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            internetIsBack();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init view
        setContentView(R.layout.activity_video_player);
        View mediaControllerLayout = findViewById(R.id.mediaControllerLayout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mNoInternetView = findViewById(R.id.no_internet_view);
        // Both start fully transparent; the visibility listener fades the toolbar in when the bars
        // appear.
        mediaControllerLayout.setAlpha(0);
        mToolbar.setAlpha(0);
        if (getSupportActionBar() != null) {
            //Enable Up Action
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //remove title from toolbar (we have our own view for the title)
            setTitle("");
            // Pads the toolbar by the status bar height, because the layout flags set later draw
            // content under that bar.
            mToolbar.setPadding(0, Screen.getStatusBarHeight(this), 0, 0);

        }
        mediaControllerLayout.setPadding(0, 0, 0, Screen.getNavBarHeight(this).y);

        // Get Data
        if ((getIntent().getStringExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY) != null) && (!getIntent().getStringExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY).isEmpty())) {
            try {
                mVideo = new Video(new JSONObject(getIntent().getStringExtra(VideoDetailsActivity.VIDEO_JSON_OBJECT_KEY)));
                setTitle(mVideo.getTitle());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ((getIntent().getStringExtra(VideoDetailsActivity.VIDEO_LOCAL_PATH_KEY) != null) && (!getIntent().getStringExtra(VideoDetailsActivity.VIDEO_LOCAL_PATH_KEY).isEmpty())) {
            mVideo = new LocalVideo(getIntent().getStringExtra(VideoDetailsActivity.VIDEO_LOCAL_PATH_KEY));
            setTitle(mVideo.getTitle());
        }

        // Init Orientation type
        if (getIntent().getBooleanExtra(VIDEO_MODE_HMD, false)) {
            mLandscape = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // Init HMD mode
            getSurfaceView().setVideoDisplayMode(KolorEyesVideoSurfaceView.VideoDisplayMode.MODE_HMD);
            // Replaces the bottom padding set above with right padding taken from the x component.
            mediaControllerLayout.setPadding(0, 0, Screen.getNavBarHeight(this).x, 0);
        }

        initFullscreenBehavior();
        initMediaController();


        // Preparation may wait here until the surface texture is created.
        setDatasourceAndPrepare(mVideo.getSource());
        mLBMediaController.setMediaPlayer(this);

        // The loading state lasts until onPrepared calls stopLoading.
        startLoading();

        // Enter full screen on first resume
        mFromCreate = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Add listener on internet connexion; onStop drops it, so a screen that comes back
        // listens again.
        mConnectionChangeReceiver = new ConnectionChangeReceiver();
        // A new receiver is registered on each start; onStop unregisters it and drops the
        // reference, so a restarted screen listens again.
        registerReceiver(mConnectionChangeReceiver, new IntentFilter(Constants.CONNEXION_AVAILABLE_AGAIN));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mConnectionChangeReceiver != null) {
            try {
                // A failed unregister is printed and ignored so onStop still completes.
                unregisterReceiver(mConnectionChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mConnectionChangeReceiver = null;
    }

    private void initFullscreenBehavior() {
        // Init full screen behavior
        setFullScreenMode(mFullScreenMode);
        // Re-created each time this method runs, including from onConfigurationChanged.
        mGestureDetector = new GestureDetector(this, new LBOnGestureListener(this));

        // SystemUiVisibilityChangeListener notifies when the status and navigation bar visibility changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A cleared FULLSCREEN bit means the bars are visible, either because
                // exitFullScreen ran or because the user swiped them in during immersive mode.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    mFullScreenMode = false;
                    ViewUtils.animateViewAlphaWithCompletion(mToolbar, true, new ViewUtils.OnAnimationCompleteListener() {
                        @Override
                        public void done(View view) {
                            if (getTitleView() != null) {
                                getTitleView().setSelected(true);
                            }
                        }
                    });
                    mLBMediaController.show();
                } else {
                    mFullScreenMode = true;
                    ViewUtils.animateViewAlphaWithCompletion(mToolbar, false, new ViewUtils.OnAnimationCompleteListener() {
                        @Override
                        public void done(View view) {
                            if (getTitleView() != null) {
                                getTitleView().setSelected(false);
                            }
                        }
                    });
                    mLBMediaController.hide();
                    getTitleView().setSelected(false);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the current full-screen state and re-installs the listener after a
        // configuration change handled by the activity itself.
        initFullscreenBehavior();
    }

    private void initMediaController() {
        mLBMediaController = new LBMediaController(findViewById(R.id.mediaControllerLayout));
        mLBMediaController.setMediaPlayer(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only on the first resume after onCreate, so later resumes show the bars.
        setFullScreenMode(mFromCreate);
        mFromCreate = false;
        // Keep screen awake
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already released and nulled the player; detaching it here keeps the
        // controller from calling back into this activity.
        mLBMediaController.setMediaPlayer(null);
    }

    @Override
    public void seekTo(int milliseconds) {
        super.seekTo(milliseconds);
        // Every seek shows the loading state; onSeekComplete clears it unless buffering has
        // started.
        startLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isPlaying()) {
            // Pausing goes through the controller rather than the player directly.
            mLBMediaController.doPauseResume();
        }
        setFullScreenMode(false);
        // Allow to go to sleep
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // BUFFERING_START shows the loading state, and shows the no-internet view only when the
        // connectivity check fails; BUFFERING_END hides both.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mIsBuffering = true;
            startLoading();
            if (!Connectivity.hasInternetConnection(this)) {
                showNoInternetConnexion(true);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mIsBuffering = false;
            stopLoading();
            showNoInternetConnexion(false);
        }
        // Returns false, so the info is not reported as handled.
        return false;
    }

    /**
     * Called to indicate the completion of a seek operation.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // If buffering began during the seek, the BUFFERING_END info in onInfo stops the loading
        // state instead.
        if (!mIsBuffering) {
            stopLoading();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Detect taps on the video; when the controller is visible, only above it
        if (mFullScreenMode || ev.getRawY() < getWindow().getDecorView().getHeight() - (mLandscape ? 0 : Screen.getNavBarHeight(this).y) - findViewById(R.id.mediaControllerLayout).getHeight()) {
            mGestureDetector.onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mFullScreenMode) {
            // The visibility listener then updates mFullScreenMode and the toolbar and controller.
            setFullScreenMode(false);
        } else {
            setFullScreenMode(true);
        }
        return true; // consumes event
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mLBMediaController.doPauseResume();
        return true; // consumes event
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Marks the player as preparing, so the controller reports no pause, no seek and a
        // duration of 0 until internetIsBack re-prepares it.
        mIsPreparing = true;
        stopLoading();
        // Keep the position where we were, to resume after an Internet connection issue
        mCurrentPositionBeforeError = mp.getCurrentPosition();

        // An unknown error with an IO extra or -1 is treated as lost connectivity and returned as
        // handled. For any other error this returns false, and MediaPlayer then calls
        // onCompletion, which leaves the screen.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_IO || extra == -1)) {
            showNoInternetConnexion(true);
            return true;
        }

        return false;
    }

    private void internetIsBack() {
        // Acts only while the no-internet view is visible, so repeated broadcasts start at most
        // one re-prepare.
        if (mNoInternetView.getVisibility() == View.VISIBLE) {
            mNoInternetView.setVisibility(View.GONE);
            startLoading();
            // reset returns the player to idle so a data source can be set again; clearing
            // mIsPreparing lets prepareMediaPlayer run.
            mMediaPlayer.reset();
            mIsPreparing = false;
            setDatasourceAndPrepare(mVideo.getSource());
        }
    }


    /**
     * Called when the asynchronous preparation of the MediaPlayer is done.
     * Start Media Player.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The base call seeks back to any position saved in onError before playback restarts.
        super.onPrepared(mp);

        stopLoading();

        // Starts playback after every preparation, including the one after reconnection.
        mp.start();
        // Re-shown only when already visible, so a hidden controller stays hidden.
        if (mLBMediaController.isShowing()) {
            mLBMediaController.show();
        }
    }


    /**
     * Switch in or out of fullscreen mode
     *
     * @param fullscreen true to enter full screen, false to exit it
     */
    private void setFullScreenMode(boolean fullscreen) {
        if (fullscreen) {
            enterFullScreen();
        } else {
            exitFullScreen();
        }
    }

    /**
     * Exit Full screen
     */
    private void exitFullScreen() {
        // Keeps the layout flags, so content stays laid out under the bars, and drops only the
        // hide flags; the listener then sees FULLSCREEN cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Enter in full screen
     */
    private void enterFullScreen() {
        // With IMMERSIVE set, the bars stay hidden until the user swipes from an edge, which
        // clears them and triggers the visibility listener.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Show or hide the no internet connection message
     *
     * @param show true to show the message, false to hide it
     */
    private void showNoInternetConnexion(boolean show) {
        if (show) {
            mNoInternetView.setVisibility(View.VISIBLE);
        } else {
            mNoInternetView.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        // Also reached from onCompletion and onSupportNavigateUp.
        ActivityCompat.finishAfterTransition(this);

        //-- update stats
        mVideo.updateStatIncreasePlay(mMediaPlayer.getCurrentPosition());
    }


}

/*
 * Plays a video through an Android MediaPlayer that draws onto a SurfaceTexture from a
 * KolorEyesVideoSurfaceView set to the GOPRO_UNIFIED projection, and exposes that player through
 * MediaController.MediaPlayerControl. The player is built in onCreate, and prepareAsync starts
 * only once both a data source and the surface texture exist. Whichever of setDatasourceAndPrepare
 * or onSurfaceTextureCreated arrives second triggers it through prepareMediaPlayer. mIsPreparing
 * blocks a second prepare and makes the control methods report no duration and no pause or seek.
 * mCurrentPositionBeforeError lets onPrepared seek back after a subclass has recorded an error
 * position.
 */
package com.solsanor.gopro.player;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;

/**
 * Generic Video Player
 */
public abstract class GPPlayerActivity extends GPActivity implements KolorEyesVideoSurfaceView.SurfaceTextureCallback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    /**
     * Created in onCreate, then released and set to null in onDestroy; the control methods below
     * dereference it directly, so they may only run between those two callbacks.
     */
    protected MediaPlayer mMediaPlayer;

    private KolorEyesVideoSurfaceView mSurfaceView;
    /**
     * Stays null until onSurfaceTextureCreated, and while null, preparation is deferred.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * True from prepareAsync until onPrepared. It blocks a second prepareAsync, and it makes
     * getDuration return 0 and canPause/canSeek return false.
     */
    protected boolean mIsPreparing = false;
    /**
     * Set only after setDataSource returns normally; if it throws, this stays false and
     * prepareMediaPlayer never starts preparing.
     */
    private boolean mHasDataSource = false;
    /**
     * Last value from onBufferingUpdate, 0 to 100, handed back by getBufferPercentage.
     */
    private int mBufferingPercent = 0;
    /**
     * Playback position in milliseconds to restore after a re-prepare; 0 means nothing to restore.
     */
    protected int mCurrentPositionBeforeError = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createMediaPlay();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // If the layout has no surface_view, mSurfaceView stays null and getSurfaceView returns
        // null.
        if (findViewById(R.id.surface_view) != null) {
            mSurfaceView = (KolorEyesVideoSurfaceView) findViewById(R.id.surface_view);
            mSurfaceView.resetHeadTracker();
            mSurfaceView.setProjection(KolorEyesVideoSurfaceView.Projection.GOPRO_UNIFIED);
            mSurfaceView.getHolder().addCallback(this);
        }
    }

    private void createMediaPlay() {
        mMediaPlayer = new MediaPlayer();
        prepareMediaPlayerListener();
    }

    /**
     * Protected so subclasses can add listeners; it reads preferences again on every call.
     */
    protected void prepareMediaPlayerListener() {
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setScreenOnWhilePlaying(true);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        // Get from preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The loop setting is read when the player is configured, so a later change to the
        // preference does not affect this player.
        mMediaPlayer.setLooping(preferences.getBoolean(Constants.PREFERENCES_LOOP_VIDEOS, false)); //false by default
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnInfoListener(this);
    }

    /**
     * Any exception from setDataSource or from preparing is printed and swallowed, so a bad URL
     * leaves the screen without playback rather than crashing.
     */
    protected void setDatasourceAndPrepare(String url) {
        try {
            mMediaPlayer.setDataSource(url);
            mHasDataSource = true;
            prepareMediaPlayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void prepareMediaPlayer() {
        // All four conditions must hold. For example, if the source is set before the texture
        // exists, this does nothing, and attachMediaPlayerToTexture retries once the texture
        // arrives.
        if (!mIsPreparing && mHasDataSource && mSurfaceTexture != null && mMediaPlayer != null) {
            mIsPreparing = true;
            mMediaPlayer.prepareAsync();
        }
    }

    private void attachMediaPlayerToTexture() {
        if (mMediaPlayer != null && mSurfaceTexture != null) {
            // Wraps the texture in a new Surface on every call.
            mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
            prepareMediaPlayer();
        }
    }

    /**
     * Called when the asynchronous preparation of the MediaPlayer is done.
     * If playback was interrupted by an error, seek back to the previous position
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPreparing = false;
        // The field is not cleared here, so every later onPrepared seeks to the same position
        // until a subclass changes it.
        if (mCurrentPositionBeforeError != 0) {
            seekTo(mCurrentPositionBeforeError);
        }
    }

    /**
     * @see com.syrovia.android.eyes.KolorEyesVideoSurfaceView.SurfaceTextureCallback#onSurfaceTextureCreated(android.graphics.SurfaceTexture)
     */
    @Override
    public synchronized void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
        // Storing the texture first lets the prepareMediaPlayer check inside
        // attachMediaPlayerToTexture pass when a data source is already set.
        mSurfaceTexture = surfaceTexture;
        attachMediaPlayerToTexture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the reference after release makes the null checks in prepareMediaPlayer and
        // attachMediaPlayerToTexture skip the released player.
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    public KolorEyesVideoSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    @Override
    public int getAudioSessionId() {
        // Always reports session 0 instead of the player's own session id.
        return 0;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferingPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // End of playback leaves the screen the same way the back key does.
        onBackPressed();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Do nothing: to overwrite
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Do nothing: to overwrite
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing: to overwrite
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Do nothing: to overwrite
    }

    @Override
    public void start() {
        mMediaPlayer.start();
        // Re-registers the buffering listener each time playback starts.
        mMediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Returns 0 while preparing, because the player has no duration until preparation
        // finishes.
        return mIsPreparing ? 0 : mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int milliseconds) {
        mMediaPlayer.seekTo(milliseconds);

    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferingPercent;
    }

    @Override
    public boolean canPause() {
        return !mIsPreparing;
    }

    @Override
    public boolean canSeekBackward() {
        return !mIsPreparing;
    }

    @Override
    public boolean canSeekForward() {
        return !mIsPreparing;
    }


}

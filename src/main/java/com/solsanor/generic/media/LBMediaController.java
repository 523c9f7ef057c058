/*
 * Drives a playback control bar inside a given view: a seek bar, elapsed and total time labels and
 * a play/pause button, all bound to a MediaPlayerControl. Showing the bar animates it in and
 * starts a Handler loop that refreshes progress at each whole second of playback; hiding or
 * pausing ends that loop. While the seek bar is dragged, refreshes halt, each move schedules a
 * seek delayed by SEEK_DELAY, and release seeks once more directly. Refreshes have no effect until
 * setMediaPlayer has been called.
 */
package com.solsanor.generic.media;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gopro.goprovr.R;
import com.solsanor.generic.utils.PlayPauseView;
import com.solsanor.generic.view.ViewUtils;

import java.util.Formatter;
import java.util.Locale;

public class LBMediaController {

    /**
     * Milliseconds the thumb must rest after a user move before the pending seek is sent to the
     * player.
     */
    public static final int SEEK_DELAY = 200;
    /**
     * Handler message codes: SHOW_PROGRESS runs one refresh and may reschedule itself, SEEK
     * applies mSeekPosition.
     */
    private static final int SHOW_PROGRESS = 2;
    private static final int SEEK = 1;

    /**
     * Lets show and hide animate only on a real change, and stops the refresh loop from
     * rescheduling while hidden.
     */
    private boolean mShowing;
    /**
     * While true, setProgress returns 0 without touching the views and the refresh loop does not
     * reschedule.
     */
    private boolean mDragging;

    private View mRootView;

    private SeekBar mProgress;
    private TextView mEndTime, mCurrentTime;
    private PlayPauseView mPauseButton;
    private ImageButton mPlayPauseButton;

    private MediaController.MediaPlayerControl mPlayer;

    /**
     * Seek target in milliseconds, written on touch start and on each user move, read by the SEEK
     * message and on release.
     */
    private int mSeekPosition;

    // For the stringForTime method
    StringBuilder mFormatBuilder;
    Formatter mFormatter;

    public LBMediaController(View v) {
        mRootView = v;
        initControllerView(v);
    }

    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayer = player;
    }

    private void initControllerView(View v) {

        mPlayPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button);
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setOnClickListener(mPauseListener);
        }

        mProgress = (SeekBar) v.findViewById(R.id.seek_bar);
        // The bar runs on a 0 to 1000 scale, so progress is per mille of the duration; setProgress
        // and onProgressChanged both convert with this 1000.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(mSeekListener);

        mEndTime = (TextView) v.findViewById(R.id.total_time);
        mCurrentTime = (TextView) v.findViewById(R.id.current_time);
        mFormatBuilder = new StringBuilder();
        // The formatter appends into mFormatBuilder, which stringForTime resets before each use.
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    }

    public Boolean isShowing() {
        return mShowing;
    }

    public void show() {

        if (!mShowing) {
            ViewUtils.animateViewAlpha(mRootView, true);
            // Fills the bar and labels before the loop starts, so the bar is current as soon as it
            // appears.
            setProgress();
            if (mPlayPauseButton != null) {
            }
            mShowing = true;
        }
        // Sent on every call, not only when visibility changes, so calling show while already
        // visible restarts a loop that had stopped.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    public void hide() {
        if (mShowing) {
            ViewUtils.animateViewAlpha(mRootView, false);
            // Cancels the queued refresh; the loop also checks mShowing, so a refresh already
            // running does not reschedule.
            mHandler.removeMessages(SHOW_PROGRESS);
            mShowing = false;
        }
    }
    private final View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    /**
     * Acts only when the player allows pausing; otherwise neither playback nor the button changes.
     * Pausing cancels refreshes, and starting sends one to restart the loop.
     */
    public void doPauseResume() {

        if (mPlayer.canPause()) {
	        if (mPlayer.isPlaying()) {
	            mHandler.removeMessages(SHOW_PROGRESS);
	            mPlayer.pause();
		        mPlayPauseButton.setImageResource(R.drawable.play);
		        mPlayPauseButton.setBackgroundResource(R.color.TransparentAccentBackground);
	        } else {
	        	mHandler.sendEmptyMessage(SHOW_PROGRESS);
	        	mPlayer.start();
	        	mPlayPauseButton.setImageResource(R.drawable.pause);
	        	mPlayPauseButton.setBackgroundResource(R.color.TransparentToolBarbackground);
	        }
        }
    }

    /**
     * Built with the default constructor, so it uses the looper of the thread that creates this
     * controller and handles its messages there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (mPlayer != null && !mDragging && mShowing && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The next refresh lands on the next whole second of playback: position
                        // 3250 ms gives a delay of 750 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                // Reached only once no user move has replaced this message for SEEK_DELAY ms.
                case SEEK:
                    if (mPlayer != null) {
                        mPlayer.seekTo(mSeekPosition);
                    }
            }
        }
    };

    /**
     * Formats milliseconds as minutes and seconds with two digits each, adding hours only when
     * nonzero, and truncates fractions of a second: 3725000 gives 1:02:05, 65000 gives 01:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // Drops the previous call's text, since the formatter appends to the shared builder.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the player position in ms, or 0 with no view changes when there is no player or a
     * drag is active. A duration of 0 or less leaves the thumb as it is but still updates the
     * buffer bar and the labels.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // Buffer percentage 0 to 100 scaled to the 1000 scale: 40 becomes 400.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }
        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime(position));
        }

        return position;
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // Stops periodic updates so they do not move the thumb under the user's finger. A touch
            // released without a move seeks to where playback already is.
            mDragging = true;
            mSeekPosition = mPlayer.getCurrentPosition();
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Programmatic setProgress calls arrive here with fromuser false and are ignored, so
            // refreshes never trigger seeks.
            if (!fromuser) {
                return;
            }

            mHandler.removeMessages(SEEK);
            long duration = mPlayer.getDuration();
            // Maps the bar back to milliseconds: progress 500 of a 180000 ms clip gives 90000.
            long newposition = (duration * progress) / 1000L;
            mSeekPosition = (int) newposition;
            // Each move replaces the pending seek, so playback jumps only once the thumb rests for
            // SEEK_DELAY ms.
            mHandler.sendEmptyMessageDelayed(SEEK, SEEK_DELAY);
            if (mCurrentTime != null) {
                // The time label follows the thumb at once, even though the seek itself is
                // deferred.
                mCurrentTime.setText(stringForTime((int) newposition));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            // Drops the pending delayed seek because release seeks directly.
            mHandler.removeMessages(SEEK);
            if (mPlayer != null && mPlayer.canSeekForward()) {
                mPlayer.seekTo(mSeekPosition);
            } else {
                // When the player can't seek forward, the thumb goes to 0 before setProgress
                // redraws it from the real position.
                bar.setProgress(0);
            }
            setProgress();
            // Restarts the loop stopped on touch start; it keeps rescheduling only while shown and
            // playing.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };
}

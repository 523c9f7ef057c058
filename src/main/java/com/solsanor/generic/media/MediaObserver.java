/*
 * Polls a MediaPlayer's position on a background thread and posts each reading to an
 * OnProgressListener on the Activity's UI thread, sleeping the monitoring period between reads.
 * start launches a thread only if both the listener and the player are already set, so the setters
 * must come first. stop ends the current poller at its next loop check, within about one period.
 * The listener can be replaced only while stopped.
 */
package com.solsanor.generic.media;

import android.app.Activity;
import android.media.MediaPlayer;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaObserver {

    private MediaPlayer mMediaPlayer;
    private OnProgressListener mOnProgressListener;
    /**
     * Milliseconds between polls; 500 unless set.
     */
    private int mMonitoringPeriod = 500;
    /**
     * Starts true, so a new observer counts as stopped and accepts a listener.
     */
    private AtomicBoolean stop = new AtomicBoolean(true);

    private Activity mActivity;

    public MediaObserver(Activity activity) {
        mActivity = activity;
    }

    public MediaObserver(Activity activity, OnProgressListener onProgressListener, int monitoringPeriod) {
        this(activity);

        mOnProgressListener = onProgressListener;
        mMonitoringPeriod = monitoringPeriod;
    }

    public void stop() {
        stop.set(true);
    }

    public void start() {
        // Each run polls under its own flag, so a thread stopped or replaced here never sees a
        // later run's flag and keeps going.
        stop.set(true);
        stop = new AtomicBoolean(false);
        final AtomicBoolean stopped = stop;
        
        if (mOnProgressListener != null && mMediaPlayer != null) {

            new Thread(new Runnable() {
                public void run() {
                    while (!stopped.get()) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The player and listener fields are read when this runs on the UI
                                // thread, not when the poll was posted.
                                mOnProgressListener.onProgress(mMediaPlayer.getCurrentPosition());
                            }
                        });
                        try {
                            Thread.sleep(mMonitoringPeriod);
                        } catch (Exception ex) {
                        }
                    }
                }
            }).start();
        }
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }
    
    public void setOnProgressListener(OnProgressListener onProgressListener) {        
        if (stop.get()) {
            mOnProgressListener = onProgressListener;
        }
    }

    public void setMonitoringPeriod(int monitoringPeriod) {
        mMonitoringPeriod = monitoringPeriod;
    }
}

/*
 * Runs a three-step onboarding (welcome, move, pinch) over a looping sample video drawn on a
 * gyro-controlled surface view. onResume opens the asset descriptor. Once the view reports its
 * surface texture, GetVideoTask prepares the MediaPlayer off the UI thread. On completion it
 * starts playback, fades out the waiting view and shows the first step. Each later step replaces
 * the fragment and sets a MediaObserver progress listener that watches yaw or field of view to
 * reveal the forward button. Finishing or skipping stores the completion flag, then opens the main
 * activity or, when launched from settings, goes back.
 */
package com.solsanor.gopro.onboarding;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;
import com.solsanor.generic.fragment.WorkflowFragment;
import com.solsanor.generic.media.MediaObserver;
import com.solsanor.generic.media.OnProgressListener;
import com.solsanor.generic.view.ViewUtils;
import com.solsanor.gopro.GPActivity;
import com.solsanor.gopro.R;
import com.solsanor.gopro.home.MainActivity;

import java.io.IOException;

public class OnBoardingActivity extends GPActivity implements WorkflowFragment.WorkflowFragmentListener, KolorEyesVideoSurfaceView.SurfaceTextureCallback {
    /**
     * Distinct ids used only in switches; STEPS fixes their order.
     */
    private static final int STEP_WELCOME = 123;
    private static final int STEP_MOVE = 124;
    private static final int STEP_PINCH = 125;
    private static final int[] STEPS = new int[]{STEP_WELCOME, STEP_MOVE, STEP_PINCH};
    private String LOG_TAG = getClass().getName();
    /**
     * -1 means no step fragment has been shown yet; otherwise it is an index into STEPS.
     */
    private int currentStep = -1;

    /**
     * Opened when onboarding ends, unless the activity was launched from settings.
     */
    private Class finalActivity = MainActivity.class;
    private Fragment currentFragment;
    private AssetFileDescriptor mAssetFileDescriptor;

    private MediaPlayer mMediaPlayer;
    private SurfaceTexture mSurfaceTexture;
    private View mSplashScreenLogo;
    private View mWaitingView;
    protected MediaObserver mObserver;
    protected KolorEyesVideoSurfaceView mSurfaceView;
    private boolean mFromSettings;

    /**
     * Path relative to the app's assets folder, opened with AssetManager.openFd.
     */
    public static final String VIDEO_SAMPLE_URL = "sample/onboarding_video.mp4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        mSurfaceView = (KolorEyesVideoSurfaceView) findViewById(R.id.surface_view);
        if (mSurfaceView != null) {
            mSurfaceView.setCameraControl(KolorEyesVideoSurfaceView.CAMERA_CONTROL_GYRO);
        }
        mWaitingView = findViewById(R.id.waitingView);
        mSplashScreenLogo = mWaitingView.findViewById(R.id.imgLogo);
        mObserver = new MediaObserver(this);

        // The "fromSettings" extra decides whether finishing returns with back or opens
        // finalActivity.
        if (getIntent() !=null) {
            mFromSettings = getIntent().getBooleanExtra("fromSettings", false);
        }

        Glide.with(this).load(R.drawable.logo).into((ImageView) findViewById(R.id.imgLogo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The descriptor is reopened on every resume. If opening fails, the field keeps its
            // previous value, which is null on the first resume, and then the surface callback
            // does not start the video.
            mAssetFileDescriptor = getAssets().openFd(VIDEO_SAMPLE_URL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on GetVideoTask's background thread because prepare() blocks. A single player is
     * reused, and reset() puts it back to idle so setDataSource is allowed. An IOException is only
     * logged, and onPostExecute still runs.
     */
    private void managePlayer(AssetFileDescriptor afd) {
        Log.d(LOG_TAG, "managePlayer started");

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            mMediaPlayer.reset();
            // Wraps the texture supplied by onSurfaceTextureCreated; startVideo runs the task only
            // when that texture is non-null.
            mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mObserver.setMediaPlayer(mMediaPlayer);
            mSurfaceView.displayBitmap(null);
            //Reset the "headtracking" to start front of the video
            mSurfaceView.resetHeadTracker();
            mSurfaceView.setProjection(KolorEyesVideoSurfaceView.Projection.GOPRO_UNIFIED);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "managePlayer finished");
    }

    private void startVideo(AssetFileDescriptor afd) {
        Log.d(LOG_TAG, "startVideo started");
        // Without a texture nothing starts; onSurfaceTextureCreated calls this again when the
        // texture arrives.
        if (mSurfaceTexture != null) {
            new GetVideoTask().execute(afd);
        }
        Log.d(LOG_TAG, "startVideo finished");
    }

    @Override
    public synchronized void onSurfaceTextureCreated(SurfaceTexture surface) {
        Log.d(LOG_TAG, "onSurfaceTextureCreated started");
        mSurfaceTexture = surface;
        if (mAssetFileDescriptor != null) {
            startVideo(mAssetFileDescriptor);
        }
        Log.d(LOG_TAG, "onSurfaceTextureCreated finished");
    }

    /**
     * The first call adds the welcome fragment with no observer. Later calls replace the fragment
     * with a fade and register that step's observer. From index 0 the next step is STEP_MOVE at
     * index 1. From index 2, 2 + 1 is not below 3, so onboarding finishes.
     */
    private void goToNextStep() {
        Log.d(LOG_TAG, "---- GO TO NEXT STEP ----");
        if (currentStep == -1) {
            Fragment targetFragment = getFragmentForStep(STEPS[0]);
            if (targetFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.container, targetFragment)
                        .commit();
                currentFragment = targetFragment;
            }
            currentStep = 0;
        } else if (currentStep + 1 < STEPS.length) {
            Fragment targetFragment = getFragmentForStep(STEPS[currentStep + 1]);
            if (targetFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out);
                transaction.replace(R.id.container, targetFragment);
                transaction.commit();
                currentFragment = targetFragment;
            }
            currentStep += 1;
            // The cast requires each step fragment to extend OnBoardingFragment.
            registerObserverForFragment(STEPS[currentStep], (OnBoardingFragment) currentFragment);
            mObserver.start();
        } else {
            //End of onboarding
            finishOnBoarding();
        }
    }

    //Set the completion flag, then open the final activity or go back to settings
    private void finishOnBoarding(){
        // The completion flag is saved before either exit path.
        setInSharedPrefs(PREFERENCE_KEY_ONBOARDING_COMPLETE, true);
        if (!mFromSettings) {
            Intent finalActivityIntent = new Intent(OnBoardingActivity.this, finalActivity);
            startActivity(finalActivityIntent);
            // Fades the next activity in while this one stays still, then finish() removes
            // onboarding from the back stack.
            OnBoardingActivity.this.overridePendingTransition(R.anim.alpha_in, R.anim.do_not_move);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * Yaw recorded when the move step starts; rotation is measured from this baseline.
     */
    private float initialYaw;

    private void registerObserverForFragment(int step, final OnBoardingFragment fragment) {
        // Stopping first ensures the previous step's listener cannot fire while the new one is
        // installed.
        mObserver.stop();
        switch (step) {
            case STEP_MOVE:
                Log.d(LOG_TAG, "Register obeserver for step STEP_MOVE");
                if (mSurfaceView != null) {
                    mSurfaceView.setCameraControl(KolorEyesVideoSurfaceView.CAMERA_CONTROL_GYRO);
                    initialYaw = mSurfaceView.getYaw();
                }
                mObserver.setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        Log.d(LOG_TAG, "On media progress, Roll = " + mSurfaceView.getRoll()
                                + ", Pitch = " + mSurfaceView.getPitch() + ", Yaw = " + mSurfaceView.getYaw() + ".");
                        // Completes once the yaw differs from the baseline by more than 45. For
                        // example, a baseline of 10 and a current yaw of 60 give 50.
                        if (Math.abs(initialYaw - mSurfaceView.getYaw()) > 45) {
                            fragment.hideExplanations();
                            fragment.showForwardButton(true, true);
                            mObserver.stop();
                        }
                    }
                });
                break;
            case STEP_PINCH:
                Log.d(LOG_TAG, "Register obeserver for step STEP_PINCH");
                if (mSurfaceView != null) {
                    mSurfaceView.setCameraControl(KolorEyesVideoSurfaceView.CAMERA_CONTROL_PINCH);
                }
                mObserver.setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        Log.d(LOG_TAG, "On media progress, FOV = " + mSurfaceView.getFov() + ".");
                        // Bounds are exclusive. An FOV of 150 switches to the "pinch more" text,
                        // 210 completes the step, and exactly 200 or anything at or below 140 does
                        // nothing.
                        if (mSurfaceView.getFov() > 140 && mSurfaceView.getFov() < 200) {
                            fragment.changeExplanation(R.string.onboarding_pinch_pinchActionMore);
                        } else if (mSurfaceView.getFov() > 200) {
                            fragment.hideExplanations();
                            fragment.showForwardButton(true, true);
                            mObserver.stop();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Returns null for an unknown id; goToNextStep then skips the transaction but still advances
     * the step.
     */
    private Fragment getFragmentForStep(int step) {
        Fragment newFragment = null;
        switch (step) {
            case STEP_WELCOME:
                newFragment = new OnBoardingWelcomeFragment();
                break;
            case STEP_MOVE:
                newFragment = new OnBoardingMoveFragment();
                break;
            case STEP_PINCH:
                newFragment = new OnBoardingPinchFragment();
                break;
        }
        return newFragment;
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "Activity ON STOP");
        super.onStop();
        if (mMediaPlayer != null) {
            // pause rather than stop so that start() in onRestart can resume
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "Activity ON RESTART");
        super.onRestart();
        if (mMediaPlayer != null) {
            // Resumes the player that onStop paused.
            mMediaPlayer.start();
        }
    }

    @Override
    public void onCurrentFragmentGoesForward() {
        goToNextStep();
    }

    @Override
    public void onCurrentFragmentGoesBackward() {
        onBackPressed();
    }

    @Override
    public void onCurrentFragmentSkip() {
        finishOnBoarding();
    }

    /**
     * doInBackground prepares the player with the descriptor from startVideo. onPostExecute runs
     * on the UI thread: it starts playback, fades out the waiting view, and shows the first step
     * when the fade ends.
     */
    private class GetVideoTask extends AsyncTask<AssetFileDescriptor, Void, Void> {

        @Override
        protected Void doInBackground(AssetFileDescriptor... params) {
            Log.d(LOG_TAG, "GetVideoTask doInBackground started");
            managePlayer(params[0]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "GetVideoTask onPreExecute started");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(LOG_TAG, "GetVideoTask onPostExecute started");
            super.onPostExecute(aVoid);
            mMediaPlayer.start();
            ViewUtils.animateViewAlphaWithCompletion(mWaitingView, false, new ViewUtils.OnAnimationCompleteListener() {
                @Override
                public void done(View view) {
                    goToNextStep();
                }
            });
        }
    }
}

/*
 * Drives the onboarding screen under Robolectric with shadow sensors and a shadow media player.
 * setUp registers the sensors, and start() opens the activity and plays the part of the GL surface
 * until the welcome step shows. Each test then clicks through the steps and checks where the
 * screen leads. The helpers share the activity, the 360° view and the shadow sensor manager, so
 * start() must run before step(), forward() or turn().
 */
package com.solsanor.gopro.onboarding;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solsanor.gopro.R;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.home.MainActivity;
import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;
import com.syrovia.android.eyes.ViewDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: the sample video plays behind the welcome, move (turn > 45°) and pinch (FOV > 200) steps;
 * finishing or skipping sets ONBOARDING_COMPLETE and opens Main in its place, or returns to Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {
    /**
     * Shadow of the application's SensorManager; events sent through it reach the listeners the
     * activity registered.
     */
    private ShadowSensorManager sensors;
    /**
     * Kept so that turn() can build its events for this sensor.
     */
    private Sensor rotationVector;
    private OnBoardingActivity activity;
    private KolorEyesVideoSurfaceView view;

    @Before
    public void setUp() {
        // The sensors are registered before any activity is built, so the screen finds a gyroscope
        // and a rotation vector sensor when it starts.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotationVector);
        // Every media source reports a 10000 ms duration and a preparation delay of 0, so the
        // sample video prepares without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /** Opens the screen, plays the display's part (surface, first frame) and waits for the welcome step. */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.surface_view);
        // Robolectric draws no GL, so the surface callbacks are called by hand with a 1080×1920
        // portrait size.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1080, 1920);
        assertTrue(TestSupport.await(() -> step() instanceof OnBoardingWelcomeFragment));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitingView).getVisibility());
        // mMediaPlayer is read by reflection because the test has no accessor for it.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mMediaPlayer")).isPlaying());
        ViewDriver.videoFrame(view);
        // The first orientation the view gets is the upright pose at heading 0, before the move
        // step begins.
        turn(0);
    }

    private Fragment step() {
        // The current step is the fragment in R.id.container; this is null before the first step
        // is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View forwardButton() {
        return step().getView().findViewById(R.id.go_forward);
    }

    private void forward() {
        forwardButton().performClick();
        TestSupport.settle(600);
    }

    /** The phone held upright in portrait, turned by the given heading, then one frame drawn. */
    private void turn(double degrees) {
        // Builds the rotation-vector quaternion (x, y, z, w) for a turn about the vertical axis
        // combined with a 90° tilt about x. Here s = √½, and cz and sz are the cosine and sine of
        // half the heading. For 0° the values are {0.707, 0, 0, 0.707}; for 60° they are {0.612,
        // 0.354, 0.354, 0.612}.
        float s = (float) Math.sqrt(0.5), cz = (float) Math.cos(Math.toRadians(degrees) / 2), sz = (float) Math.sin(Math.toRadians(degrees) / 2);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotationVector).setValues(new float[]{cz * s, sz * s, sz * s, cz * s}).build());
        // A frame is drawn after each event, so the view renders the new pose.
        view.onDrawFrame(null);
    }

    @Test
    public void stepsLeadToMain() throws InterruptedException {
        start(null);
        forward();
        assertTrue(step() instanceof OnBoardingMoveFragment);
        // 30° is short of the needed turn; the 1.2 s sleep and the settle check that the button
        // stays hidden over time, not just at once.
        turn(30);
        Thread.sleep(1200);
        TestSupport.settle(200);
        assertEquals(View.INVISIBLE, forwardButton().getVisibility());
        // 60° is past the needed turn, so the forward button appears.
        turn(60);
        assertTrue(TestSupport.await(() -> forwardButton().getVisibility() == View.VISIBLE));

        forward();
        assertTrue(step() instanceof OnBoardingPinchFragment);
        // One pinch is not enough: the text asks for more and the button stays hidden. Only the
        // second pinch shows it.
        ViewDriver.pinch(view, 800, 450);
        final TextView text = step().getView().findViewById(R.id.explanations_text_view);
        assertTrue(TestSupport.await(() -> text.getText().toString().equals(activity.getString(R.string.onboarding_pinch_pinchActionMore))));
        assertEquals(View.INVISIBLE, forwardButton().getVisibility());
        ViewDriver.pinch(view, 800, 450);
        assertTrue(TestSupport.await(() -> forwardButton().getVisibility() == View.VISIBLE));

        forward();
        // After a normal start, finishing opens Main and closes onboarding in its place.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ONBOARDING_COMPLETE", false));
    }

    @Test
    public void skipFromSettingsGoesBack() {
        start(new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class).putExtra("fromSettings", true));
        step().getView().findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
        // When opened from Settings, skipping only finishes the screen and starts nothing, so
        // Settings shows again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ONBOARDING_COMPLETE", false));
    }
}

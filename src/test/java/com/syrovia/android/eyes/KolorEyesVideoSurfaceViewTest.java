/*
 * Drives KolorEyesVideoSurfaceView by calling its GL callbacks by hand, with RecordingGLES20 in
 * place of GLES20, and checks each frame's call log. setUp builds VideoPlayerActivity on a local
 * clip, creates a 1000×500 surface and shows an 8×4 bitmap. frame() clears the shared log, draws
 * once and returns a copy, while ViewDriver supplies pinches and decoded video frames. The tests
 * cover each projection's program, touch camera control, cleanView, switching between video and
 * still, the FOV limits per projection, pinch overshoot with snap back, and the per-eye uniforms
 * of each stereo mode.
 */
package com.syrovia.android.eyes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.solsanor.gopro.player.VideoPlayerActivity;
import com.syrovia.android.eyes.KolorEyesVideoSurfaceView.Projection;
import com.syrovia.android.eyes.KolorEyesVideoSurfaceView.VideoStereoMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J12: the player's 360° view, drawn as GLSurfaceView would: each projection's program and
 * uniforms, a still bitmap or video frames, drag, cleanView; the FOV limits, the pinch and the
 * animated snap back; the stereo modes in HMD display mode (two eyes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class KolorEyesVideoSurfaceViewTest {
    private KolorEyesVideoSurfaceView view;

    @Before
    public void setUp() {
        // Every media source reports 10000 ms, so the player prepares without a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        view = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("Video_LOCAL_PATH", "clip.mp4")).setup().get().getSurfaceView();
        view.onSurfaceCreated(null, null);
        // Called by hand since no GL thread runs; 1000×500 gives the viewport checked below and,
        // in HMD mode, two 500×500 eyes.
        view.onSurfaceChanged(null, 1000, 500);
        view.displayBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
    }

    /** Draws one frame; returns its calls. */
    private List<String> frame() {
        RecordingGLES20.log.clear();
        view.onDrawFrame(null);
        // Copied because the log is a static list that the next frame clears.
        return new ArrayList<>(RecordingGLES20.log);
    }

    private void drag() {
        // Down at x=20, five moves of 40 px every 20 ms to x=220, up at 220; y stays at 100, so
        // only yaw can change.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, MotionEvent.ACTION_MOVE, 20 + step * 40, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, 220, 100, 0));
    }

    @Test
    public void drawsEachProjectionFollowsDragAndCleans() {
        // Each program is linked and every uniform the renderer looks up is found (or it throws).
        for (Projection projection : Projection.values()) {
            assertTrue(view.setProjection(projection));
            List<String> frame = frame();
            // Each frame starts with the full-surface viewport and then the image program, since
            // setUp shows a bitmap.
            assertEquals(Arrays.asList("viewport 0 0 1000 500", "use image"), frame.subList(0, 2));
            // Exactly one draw per frame in monocular mode.
            assertEquals(1, Collections.frequency(frame, "draw"));
        }

        view.setCameraControl(KolorEyesVideoSurfaceView.CAMERA_CONTROL_NONE);
        drag();
        // Without camera control the 200 px drag leaves yaw at 0; with touch control the same drag
        // must turn yaw below -5.
        assertEquals(0, view.getYaw(), 0.01);
        view.setCameraControl(KolorEyesVideoSurfaceView.CAMERA_CONTROL_TOUCH);
        drag();
        assertTrue(view.getYaw() < -5);

        view.cleanView();
        // After cleanView a frame only sets the viewport and clears, drawing nothing.
        assertEquals(Arrays.asList("viewport 0 0 1000 500", "clear"), frame());
        // A decoded frame makes the view draw with the video program, on the projection the loop
        // left set.
        ViewDriver.videoFrame(view);
        List<String> frame = frame();
        // Index 1 is the program use that follows the viewport; the last call must be the draw.
        assertEquals(Arrays.asList("use video", "draw"), Arrays.asList(frame.get(1), frame.get(frame.size() - 1)));
        // The video program of little planet (the last projection) gets the focal, too.
        assertTrue(frame.toString(), frame.stream().anyMatch(call -> call.startsWith("uLittlePlanetFocal ")));

        // A still image again, on the same projection: its program gets its own uniforms.
        view.displayBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        frame = frame();
        assertEquals("use image", frame.get(1));
        // uAspect is found only if the image program declares and uses it, so this proves the
        // still program's uniforms are looked up again.
        assertTrue(frame.toString(), frame.stream().anyMatch(call -> call.startsWith("uAspect ")));
    }

    @Test
    public void fovKeepsToTheShadersLimitsAndPinchHoldsThere() {
        // {min, max} FOV in degrees per projection, in ordinal order; setFov returns the value
        // after clamping, so 1000 gives the max and 0 the min.
        float[][] limits = {{20, 180}, {80, 320}, {80, 170}, {20, 170}};
        for (Projection projection : Projection.values()) {
            view.setProjection(projection);
            frame();
            assertEquals(projection.name(), limits[projection.ordinal()][1], view.setFov(1000), 0.01);
            assertEquals(projection.name(), limits[projection.ordinal()][0], view.setFov(0), 0.01);
        }
        view.setProjection(Projection.GOPRO_UNIFIED);
        frame();
        view.setFov(90);
        // Past the limit (320) and held there, then back: the FOV leaves the limit at once.
        ViewDriver.pinch(view, 800, 180, 180, 360);
        assertEquals(160, view.getFov(), 0.5);
        // Past the pinch minimum (60), under the view's minimum (80): animates back to 80.
        view.setFov(90);
        // Quadrupling the span would give 22.5, but the pinch stops at its minimum of 60.
        ViewDriver.pinch(view, 300, 1200);
        assertEquals(60, view.getFov(), 0.01);
        // No frame is drawn in this loop; the value stays under 80 for 24 readings and reaches 80
        // by the 25th.
        for (int frame = 0; frame < 24; frame++) {
            assertTrue(view.getFov() < 80);
        }
        assertEquals(80, view.getFov(), 0.01);
    }

    @Test
    public void stereoModesGiveEachEyeItsPartInHmdMode() {
        // HMD mode draws two eyes, each logging its viewport before its uniforms and its draw.
        view.setVideoDisplayMode(KolorEyesVideoSurfaceView.VideoDisplayMode.MODE_HMD);
        // Per stereo mode in ordinal order: uRange x y, then the left eye's uOffset x y, then the
        // right eye's. Ranges are 2π by π, or one side doubled; a 0.5 offset moves an eye to the
        // other half.
        String[] expected = {"6.2831855 3.1415927 0.0 0.0 0.0 0.0", "12.566371 3.1415927 0.0 0.0 0.5 0.0", "12.566371 3.1415927 0.5 0.0 0.0 0.0",
                "6.2831855 6.2831855 0.0 0.0 0.0 0.5", "6.2831855 6.2831855 0.0 0.5 0.0 0.0"};
        for (VideoStereoMode mode : VideoStereoMode.values()) {
            assertTrue(view.setVideoStereoMode(mode));
            String eyes = "", range = null, offset = null;
            for (String call : frame()) {
                if (call.startsWith("viewport")) {
                    eyes += call + "; ";
                } else if (call.startsWith("uRange")) {
                    range = call;
                } else if (call.startsWith("uOffset")) {
                    offset = call;
                } else if (call.equals("draw")) {
                    eyes += range + "; " + offset + "; ";
                    // Each draw records the last range and offset logged before it; resetting to
                    // null makes a missing uniform show as null in the string.
                    range = offset = null;
                }
            }
            String[] v = expected[mode.ordinal()].split(" ");
            // The left eye gets x 0 and the right eye x 500, the 1000 px width split in two.
            assertEquals(mode.name(), "viewport 0 0 500 500; uRange " + v[0] + " " + v[1] + "; uOffset " + v[2] + " " + v[3] + "; "
                    + "viewport 500 0 500 500; uRange " + v[0] + " " + v[1] + "; uOffset " + v[4] + " " + v[5] + "; ", eyes);
        }
    }
}

package com.syrovia.android.eyes;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays, for tests, the parts of the touch screen and of the video decoder for a 360° view.
 */
public final class ViewDriver {

    private ViewDriver() {
    }

    /** A decoded frame reaches the view's SurfaceTexture, as a playing video's do. */
    public static void videoFrame(KolorEyesVideoSurfaceView view) {
        SurfaceTexture texture = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "stereoRenderer"), "surfaceTexture");
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers on a horizontal line whose distance goes through the spans, five moves from each to the next. */
    public static void pinch(View view, float... spans) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, last = (spans.length - 1) * 5;
        for (int step = -2; step <= last + 2; step++) {
            int at = Math.max(0, Math.min(step, last));
            float span = at == last ? spans[spans.length - 1] : spans[at / 5] + (spans[at / 5 + 1] - spans[at / 5]) * (at % 5) / 5;
            coords[0].x = 500 - span / 2;
            coords[1].x = 500 + span / 2;
            int action = step == -2 ? MotionEvent.ACTION_DOWN : step == -1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step == last + 1 ? MotionEvent.ACTION_POINTER_UP | second : step == last + 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int pointers = step == -2 || step == last + 2 ? 1 : 2;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * (step + 2), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}

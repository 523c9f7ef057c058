/*
 * Produces linearly interpolated values from start to end, one per nextValue() call, over duration
 * steps.
 */
package com.syrovia.android.eyes.renderer;

public class Tween {
    public enum Easing {
        LINEAR
    }

    private final Easing easing;
    private final float start;
    private final float end;
    private final int duration;
    private int step;

    public Tween(final Easing easing, final float start, final float end,
                        final int duration) {
        this.easing = easing;
        this.start = start;
        this.end = end;
        this.duration = duration;
    }

    public float nextValue() {
        float value = this.end;
        // Once step reaches duration the value is always exactly end, and a duration of 0 returns
        // end on the first call.
        if (this.step < this.duration) {
            value = this.start;
            switch (this.easing) {
                case LINEAR:
                default:
                    // Step s yields start + s * (end - start) / duration and then step increments:
                    // going from 0 to 10 over 25 gives 0, 0.4 and so on up to 9.6, then exactly 10
                    // from the 26th call on.
                    value += (this.step++ * (this.end - this.start) / this.duration);
                    break;
            }
        }
        return value;
    }
}

/*
 * Holds a float that either jumps straight to a new target or moves toward it through a linear
 * Tween, one step for each advance() call.
 */
package com.syrovia.android.eyes.renderer;

public class AnimatedFloat {

    private Tween tween;

    private float value;
    private float target;

    public AnimatedFloat(final float value) {
        this.value = value;
        this.target = value;
    }

    /**
     * The tween is dropped once the exact target comes back, which happens because Tween returns
     * its end value exactly when finished; isAnimating then turns false.
     */
    public float advance() {
        if (this.tween != null) {
            this.value = this.tween.nextValue();
            if (this.value == this.target) {
                this.tween = null;
            }
        }
        return this.value;
    }

    public void animateTo(final float target, final boolean animate) {
        // The default duration of 25 counts advance() calls, not milliseconds.
        animateTo(target, animate, 25);
    }

    public void animateTo(final float target, final boolean animate,
                                 final int duration) {
        this.target = target;
        if (animate) {
            this.tween = new Tween(Tween.Easing.LINEAR, this.value, target, duration);
        } else {
            this.tween = null;
            this.value = target;
        }
    }

    public boolean isAnimating() {
        return this.tween != null;
    }
}

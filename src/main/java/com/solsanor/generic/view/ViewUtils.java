/*
 * Static helpers that start property animations on Views: a 2x zoom, a 400-pixel upward slide, and
 * fade-in or fade-out with an optional completion callback. The three alpha methods chain down to
 * one implementation, filling in the 500 ms default duration and a null listener.
 */
package com.solsanor.generic.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ViewUtils {

    public static final int ANIMATION_DURATION = 500;

    /**
     * Scales both axes to 2x over 500 ms at the same time, slowing towards the end; the end value
     * is absolute, so a view already at 2x does not grow further.
     */
    public static void zoomView(View view){
        ObjectAnimator animationX = ObjectAnimator.ofFloat(view, "scaleX", 2F);
        ObjectAnimator animationY = ObjectAnimator.ofFloat(view, "scaleY", 2F);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animationX, animationY);

        animatorSet.start();
    }

    /**
     * Slides the view to translationY -400 pixels, speeding up as it goes; the target is absolute,
     * not relative to the current offset.
     */
    public static void moveUp(View view){
        ObjectAnimator animationX = ObjectAnimator.ofFloat(view, "translationY", -400F);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIMATION_DURATION);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.playTogether(animationX);

        animatorSet.start();
    }

    public static void animateViewAlpha(final View view, final boolean show) {
        animateViewAlphaWithCompletion(view, show, null);
    }

    public static void animateViewAlphaWithCompletion(final View view, final boolean show, final OnAnimationCompleteListener onAnimationCompleteListener) {
        animateViewAlphaWithDurationAndCompletion(view, show, ANIMATION_DURATION, onAnimationCompleteListener);
    }

    public static void animateViewAlphaWithDurationAndCompletion(final View view, final boolean show,
                                                                 int duration, final OnAnimationCompleteListener onAnimationCompleteListener) {

        // Returns without animating when the view is null or already in the requested state; in
        // those cases the listener is not called.
        if (view == null || show && view.getVisibility() == View.VISIBLE && view.getAlpha() == 1.0f) {
            return;
        } else if (view != null && !show && (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE || view.getAlpha() == 0.0f)){
            return;
        }

        if (view == null) {
            if (onAnimationCompleteListener != null) {
                onAnimationCompleteListener.done(view);
            }
            return;
        }

        // The start alpha is forced to 0 or 1 whatever the current value, so a half-faded view
        // jumps before animating; VISIBLE is set first so a fade-out can actually be seen.
        float currentAlpha = show ? 0 : 1;
        float targetAlpha = show ? 1 : 0;
        view.setAlpha(currentAlpha);
        view.setVisibility(View.VISIBLE);

        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "alpha", targetAlpha);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // A fade-out ends as INVISIBLE rather than GONE, so the view keeps its layout
                // space.
                view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                if (onAnimationCompleteListener != null) {
                    onAnimationCompleteListener.done(view);
                }
            }

            // Cancelling does nothing here; onAnimationEnd still runs after a cancel, so
            // visibility is set and the listener fires then.
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        animation.setDuration(duration);
        animation.start();
    }

    public interface OnAnimationCompleteListener {
        void done(View view);
    }
}

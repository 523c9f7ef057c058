/*
 * Custom View that draws two filled, concentric, half-transparent circles at its center and pulses
 * them: the outer radius swings between 40% and 100% of half the width, and the inner one between
 * 40% and zero. Lifecycle callbacks (attach, detach, visibility and size changes) each update a
 * flag and call refresh, which starts the two looping animators once the view is laid out and
 * attached and either visible or allowed to move while invisible. Otherwise it cancels them.
 * Private Property objects let the animators drive the private radius setters.
 */
package com.solsanor.generic.widgets;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import com.solsanor.gopro.R;

public class CircleLoader extends View {
    private static final Property<CircleLoader, Float> PROPERTY_RADIUS = new Property<CircleLoader, Float>(Float.class, "radius") {
        @Override
        public Float get(CircleLoader view) {
            return view.getRadius();
        }

        @Override
        public void set(CircleLoader view, Float radius) {
            view.setRadius(radius);
        }
    };
    private static final Property<CircleLoader, Float> PROPERTY_SMALL_RADIUS = new Property<CircleLoader, Float>(Float.class, "smallRadius") {
        @Override
        public Float get(CircleLoader view) {
            return view.getSmallRadius();
        }

        @Override
        public void set(CircleLoader view, Float radius) {
            view.setSmallRadius(radius);
        }
    };

    /**
     * Ease-out curve 2x - x²: it maps 0 to 0, 0.5 to 0.75 and 1 to 1, so motion slows near each
     * end of the pulse.
     */
    private static final TimeInterpolator INTERPOLATOR = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            return -input * input + 2 * input;
        }
    };

    private final float crossingRadius = 0.4f;

    private float mRadius;
    private float mSmallRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Paint.Style.FILL);
        }
    };
    private boolean mIsLaidOut;
    private boolean mIsVisible;
    private boolean mMoveWhenInvisible;
    private boolean mIsAttachedToWindow;
    private ObjectAnimator mAnimator;
    private ObjectAnimator mSmallAnimator;

    public CircleLoader(Context context) {
        this(context, null);
    }

    public CircleLoader(Context context, AttributeSet attrs) {
        this(context, attrs, com.gopro.goprovr.R.attr.circleLoaderStyle);
    }

    public CircleLoader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Style attributes default to not moving while invisible and to green, which setColor then
        // makes half-transparent.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleLoader, defStyle, 0);
        try {
            setMoveWhenInvisible(ta.getBoolean(R.styleable.CircleLoader_moveWhenInvisible, false));
            setColor(ta.getColor(R.styleable.CircleLoader_pulseColor, Color.GREEN));
        } finally {
            ta.recycle();
        }
    }

    /**
     * Alpha is always replaced with 127, so opaque 0xFF00FF00 becomes 0x7F00FF00, and getColor
     * returns this modified value, not the one passed in.
     */
    public void setColor(@ColorInt int color) {
        // Add some alpha to the color
        final int modifiedColor = Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
        if (mPaint.getColor() != modifiedColor) {
            mPaint.setColor(modifiedColor);
            invalidate();
        }
    }

    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttachedToWindow = true;
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttachedToWindow = false;
        refresh();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            mIsVisible = true;
        } else {
            mIsVisible = false;
        }
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first coordinates use integer division, so on a 101-pixel-wide view the circles are
        // centered at x 50.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mRadius, mPaint);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mSmallRadius, mPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mIsLaidOut = true;
        refresh();
    }

    private void setRadius(float radius) {
        if (mRadius != radius) {
            mRadius = radius;
            invalidate();
        }
    }

    private float getRadius() {
        return mRadius;
    }

    private void setSmallRadius(float smallRadius) {
        if (mSmallRadius != smallRadius) {
            mSmallRadius = smallRadius;
            invalidate();
        }
    }

    private float getSmallRadius() {
        return mSmallRadius;
    }

    /**
     * Nothing happens until the first onSizeChanged, because the animator bounds depend on
     * getWidth().
     */
    private void refresh() {
        if (mIsLaidOut) {
            if ((mIsVisible || mMoveWhenInvisible) && mIsAttachedToWindow) {
                start();
            } else {
                stop();
            }
        }
    }

    /**
     * Does nothing while animators exist, so a later size change keeps the radius bounds computed
     * from the width at start; they are recalculated only after a stop and a restart.
     */
    private void start() {
        if (mAnimator == null) {
            // With a width of 100 the outer radius runs 20 to 50 and back, each leg taking 500 ms;
            // integer division of the width happens before the 0.4 factor.
            mAnimator = ObjectAnimator.ofFloat(this, PROPERTY_RADIUS, getWidth() / 2 * crossingRadius, getWidth() / 2);
            mAnimator.setDuration(500);
            mAnimator.setInterpolator(INTERPOLATOR);
            mAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.start();

            // The inner circle starts at the same 40% radius as the outer, so the two meet at that
            // size and move apart in opposite directions.
            mSmallAnimator = ObjectAnimator.ofFloat(this, PROPERTY_SMALL_RADIUS, getWidth() / 2 * crossingRadius, 0);
            mSmallAnimator.setDuration(500);
            mSmallAnimator.setInterpolator(INTERPOLATOR);
            mSmallAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mSmallAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mSmallAnimator.start();
        }
    }

    /**
     * Both animators are created and cleared together, so checking mAnimator alone covers
     * mSmallAnimator; setting them to null lets start build fresh ones.
     */
    private void stop() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mSmallAnimator.cancel();
            mAnimator = null;
            mSmallAnimator = null;
        }
    }

    /**
     * Does not call refresh, so the new value only takes effect at the next attach, detach,
     * visibility or size change.
     */
    public void setMoveWhenInvisible(boolean moveWhenInvisible) {
        mMoveWhenInvisible = moveWhenInvisible;
    }
}

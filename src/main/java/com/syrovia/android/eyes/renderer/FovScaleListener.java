/*
 * Turns pinch gestures into field-of-view changes. onScaleBegin records the provider's current
 * value. Each onScale divides that value by the product of the scale factors since the gesture
 * began, clamps it to the provider's limits and writes it back only when it changed. Spreading the
 * fingers therefore narrows the view, and the callbacks, which may be null, hear only when a
 * gesture starts and ends.
 */
package com.syrovia.android.eyes.renderer;

import android.view.ScaleGestureDetector;

public class FovScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private final ScaleCallbacks callbacks;
	private final FovProvider fovProvider;
	private float scaleAccum;
	private float startFov;
	private float scaleCorrection;

	public FovScaleListener(FovProvider fovProvider, ScaleCallbacks callbacks) {
		this.fovProvider = fovProvider;
		if(fovProvider == null) throw new IllegalArgumentException("FovProvider cannot be null");
		this.callbacks = callbacks;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float min = fovProvider.getMinFov();
		float max = fovProvider.getMaxFov();
		// The correction left by a step that hit a limit applies to the next step only.
		scaleAccum = scaleAccum * (scaleCorrection * detector.getScaleFactor());
		scaleCorrection = 1.0f;
		// Example: start 90, min 30; a factor of 4 gives 22.5, which is clamped to 30 with
		// correction 0.75. A following factor of 0.9 then gives 90 / (4 × 0.75 × 0.9) ≈ 33.3, so
		// reversing the pinch widens the view at once.
		float fov = startFov / scaleAccum;
		// when the limit is hit, keep the overshoot so the next scale step is corrected
		if(fov < min) {
			scaleCorrection = fov / min;
			fov = min;
		} else if(fov > max) {
			scaleCorrection = fov / max;
			fov = max;
		}
		if(fov != fovProvider.getFov()) fovProvider.setFov(fov);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if(callbacks != null) callbacks.onGestureBegin();
		startFov = fovProvider.getFov();
		scaleCorrection = scaleAccum = 1.0f;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		if(callbacks != null) callbacks.onGestureEnd();
	}

	public static interface FovProvider {
		float getFov();
		void setFov(float f);
		float getMinFov();
		float getMaxFov();
	}

	public static interface ScaleCallbacks {
		void onGestureBegin();
		void onGestureEnd();
	}
}

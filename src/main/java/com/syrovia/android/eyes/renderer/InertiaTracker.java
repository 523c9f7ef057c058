/*
 * Smooths touch movement into a velocity per axis. start anchors a position and zeroes the
 * velocity, each update blends the new step in while tracking is on, and stop freezes tracking
 * until the next start.
 */
package com.syrovia.android.eyes.renderer;

public class InertiaTracker {
	private boolean tracking;
	private float lastX;
	private float lastY;
	private final float gain;
	private final float damping;
	private float velocityX;
	private float velocityY;

	public InertiaTracker() {
		this(0.9f, 0.8f);
	}

	public InertiaTracker(float damping, float gain) {
		this.damping = damping;
		this.gain = gain;
	}

	void stop() {
		tracking = false;
	}

	void start(float x, float y) {
		lastX = x;
		lastY = y;
		velocityX = 0.0f;
		velocityY = 0.0f;
		tracking = true;
	}

	float getVelocityX() {
		return velocityX;
	}

	boolean update(float x, float y) {
		if(tracking) {
			// The default constructor gives damping 0.9 and gain 0.8, so steps of 0.1 give 0.08,
			// then 0.9 × 0.08 + 0.08 = 0.152.
			velocityX = damping * velocityX + gain * (x - lastX);
			velocityY = damping * velocityY + gain * (y - lastY);
			lastX = x;
			lastY = y;
		}
		return tracking;
	}

	float getVelocityY() {
		return velocityY;
	}

}

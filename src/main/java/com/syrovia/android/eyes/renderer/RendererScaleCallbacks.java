/*
 * Links pinch gestures to the renderer: starting one stops touch panning until the next
 * touch-down, and ending one snaps a field of view outside [minFov, maxFov] back without
 * animation.
 */
package com.syrovia.android.eyes.renderer;

class RendererScaleCallbacks implements FovScaleListener.ScaleCallbacks {
	final KolorEyesVideoRenderer renderer;

	RendererScaleCallbacks(KolorEyesVideoRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void onGestureBegin() {
		renderer.touchTracker.stop();
	}

	@Override
	public void onGestureEnd() {
		if(renderer.getFov() < renderer.minFov)
			renderer.setFovInternal(renderer.minFov, true);
		else if(renderer.getFov() > renderer.maxFov)
			renderer.setFovInternal(renderer.maxFov, true);
	}
}

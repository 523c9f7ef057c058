/*
 * Feeds the pinch listener the renderer's field of view. Its limits come from the active shader,
 * with getDefaultFov as the lower and getCurrentMaxFov as the upper bound, or from the renderer's
 * minFov and maxFov when no shader is bound.
 */
package com.syrovia.android.eyes.renderer;

class RendererFovProvider implements FovScaleListener.FovProvider {
	final KolorEyesVideoRenderer renderer;

	RendererFovProvider(KolorEyesVideoRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public float getFov() {
		return renderer.getFov();
	}

	@Override
	public float getMaxFov() {
		return renderer.activeShader != null? renderer.activeShader.getCurrentMaxFov(renderer): renderer.maxFov;
	}

	@Override
	public float getMinFov() {
		return renderer.activeShader != null? renderer.activeShader.getDefaultFov(renderer): renderer.minFov;
	}

	@Override
	public void setFov(float fov) {
		// Skips the clamp in the renderer's setFov; RendererScaleCallbacks snaps the value back
		// when the gesture ends.
		renderer.setFovInternal(fov, false);
	}
}

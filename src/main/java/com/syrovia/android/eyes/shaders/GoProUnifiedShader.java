/*
 * Supplies the GoPro unified fragment source and two custom uniforms, a normalized FOV and a focal
 * value. Each setUniformHandle call stores a handle and marks the values dirty. updateUniforms
 * recomputes both values from the renderer's current FOV and uploads them, but only when they are
 * dirty or the FOV has changed. Index 0 of the handle, parameter and name arrays is the mapping
 * uniform, and index 1 is the focal uniform.
 */
package com.syrovia.android.eyes.shaders;

import android.content.Context;
import android.opengl.GLES20;

import com.syrovia.android.eyes.R;
import com.syrovia.android.eyes.renderer.KolorEyesVideoRenderer;

import java.util.EnumSet;

/**
 * Exposes the unified shader for GoPro fisheye footage
 */
public class GoProUnifiedShader extends ShaderProgram {

    /**
     * Holds GL uniform locations, indexed by the same positions as uniformNames.
     */
    private final int[] uniformHandles = new int[2];

    /**
     * Holds the values uploaded to the two uniforms: [0] is the normalized FOV and [1] is the
     * focal.
     */
    private final float[] mappingParams = new float[2];

    private float fov;
    /**
     * Forces a re-upload after a handle changes, even if the FOV has not changed.
     */
    private boolean uniformsDirty;
    private final String[] uniformNames;

    /**
     * Creates a GoProUnifiedShader
     */
    protected GoProUnifiedShader(Context context) {
        super(context);
        uniformNames = new String[2];
        uniformNames[0] = shaderNames.mappingUniform;
        uniformNames[1] = shaderNames.goProFocalUniform;
    }

    /**
     * Computes and stores the two parameters required by the program given the current field of view
     */
    private void computeMappingParams() {
        // normalizedFov = (clamp(fov, min, max) - min) / (max - min)
        // focal = (1 + normalizedFov) * sin(fov * PI / 360) / (normalizedFov - cos(PI - fov * PI / 360))

        // bounds used to clamp the field of view
        final float min = 90.0f;
        final float max = 180.0f;

        // Example at the default FOV of 60: the FOV is clamped up to 90, so normalizedFov is 0,
        // halfRadians is π/6, and focal = 0.5 / (0 − cos(5π/6)) ≈ 0.5 / 0.866 ≈ 0.577.
        float normalizedFov = (Math.max(min, Math.min(max, fov)) - min) / (max - min);
        double halfRadians = fov * Math.PI / 360.0;
        float focal = (float) ((1.0f + normalizedFov) * Math.sin(halfRadians) / (normalizedFov
                - Math.cos(Math.PI - halfRadians)));
        mappingParams[0] = normalizedFov;
        // At a FOV of 180, normalizedFov is 1 and halfRadians is π/2, so focal = 2·1 / (1 − 0) =
        // 2.
        mappingParams[1] = focal;
    }

    @Override
    public float getMinFov(KolorEyesVideoRenderer rndr) {
        return 80.0f;
    }

    @Override
    String getFragmentSource() {
        return readRawResource(R.raw.gopro_unified);
    }

    @Override
    public void setUniformHandle(int position, int handle) {
        uniformHandles[position] = handle;
        uniformsDirty = true;
    }

    @Override
    public void updateUniforms(KolorEyesVideoRenderer rndr, boolean isImage) {
        // The exact float comparison means any change of the renderer's FOV triggers a recompute.
        if (uniformsDirty || fov != rndr.getFov()) {
            fov = rndr.getFov();
            computeMappingParams();
            // Relies on mappingParams and uniformHandles having the same length and order.
            for (int i = 0; i < mappingParams.length; ++i) {
                GLES20.glUniform1f(uniformHandles[i], mappingParams[i]);
            }
            uniformsDirty = false;
        }
    }

    @Override
    public float getDefaultFov(KolorEyesVideoRenderer rndr) {
        return 60.0f;
    }

    @Override
    public String getUniformName(int position) {
        return uniformNames[position];
    }

    @Override
    public EnumSet getUniforms() {
        return EnumSet.of(KolorEyesVideoRenderer.UniformFlag.MVP);
    }

    @Override
    public float getMaxFov(KolorEyesVideoRenderer rndr) {
        return 320.0f;
    }

    @Override
    public int getUniformCount() {
        return 2;
    }
}

/*
 * Source projection fed by the yaw, pitch and FOV uniforms, without MVP. It allows a FOV up to 180
 * and adds a FOV-dependent pitch offset.
 */
package com.syrovia.android.eyes.shaders;

import android.content.Context;

import com.syrovia.android.eyes.R;
import com.syrovia.android.eyes.renderer.KolorEyesVideoRenderer;

import java.util.EnumSet;

/**
 * Shader for the source projection, driven by the yaw, pitch and FOV uniforms.
 */
public class SourceShader extends ShaderProgram {

    protected SourceShader(Context context) {
        super(context);
    }

    @Override
    String getFragmentSource() {
        return readRawResource(R.raw.source);
    }

    @Override
    public EnumSet getUniforms() {
        return EnumSet.of(KolorEyesVideoRenderer.UniformFlag.YAW, KolorEyesVideoRenderer.UniformFlag.PITCH, KolorEyesVideoRenderer.UniformFlag.FOV);
    }

    @Override
    public float getMaxFov(KolorEyesVideoRenderer rndr) {
        return 180.0f;
    }

    @Override
    public Float getPitchOffset(KolorEyesVideoRenderer rndr) {
        // The offset is |FOV in radians − π| / 2. For example, a FOV of 90 gives π/4 ≈ 0.785, a
        // FOV of 180 gives 0, and a FOV of 20 gives about 1.396.
        return new Float(Math.abs(Math.toRadians(rndr.getFov()) - Math.PI) / 2);
    }

}

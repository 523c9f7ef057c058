/*
 * Rectilinear projection, which uses only the built-in MVP and FOV uniforms, with a minimum FOV of
 * 80 and a default FOV of 60.
 */
package com.syrovia.android.eyes.shaders;

import android.content.Context;

import com.syrovia.android.eyes.R;
import com.syrovia.android.eyes.renderer.KolorEyesVideoRenderer;

import java.util.EnumSet;

/**
 * Shader for the rectilinear projection, driven by the MVP and FOV uniforms.
 */
public class RectilinearShader extends ShaderProgram {

    protected RectilinearShader(Context context) {
        super(context);
    }

    @Override
    public float getMinFov(KolorEyesVideoRenderer rndr) {
        return 80.0f;
    }

    @Override
    String getFragmentSource() {
        return readRawResource(R.raw.rectilinear);
    }

    @Override
    public float getDefaultFov(KolorEyesVideoRenderer rndr) {
        return 60.0f;
    }

    @Override
    public EnumSet getUniforms() {
        // It declares no custom uniforms, so getUniformCount stays 0 and the inherited no-op
        // setUniformHandle and updateUniforms apply.
        return EnumSet.of(KolorEyesVideoRenderer.UniformFlag.MVP, KolorEyesVideoRenderer.UniformFlag.FOV);
    }
}

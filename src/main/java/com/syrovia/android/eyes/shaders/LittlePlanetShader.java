/*
 * Drives the little planet fragment shader through two custom uniforms and a pitch-derived
 * orientation. The constant mapping value is uploaded when a handle is set. The focal, tan(FOV/2),
 * is uploaded whenever the renderer's FOV changes.
 */
package com.syrovia.android.eyes.shaders;

import android.content.Context;
import android.opengl.GLES20;

import com.syrovia.android.eyes.R;
import com.syrovia.android.eyes.renderer.KolorEyesVideoRenderer;

import java.util.EnumSet;

/**
 * Shader for the little planet projection.
 */
public class LittlePlanetShader extends ShaderProgram {

    private static final float HALF_PI = (float) Math.toRadians(90);

    private final int[] uniformHandles = new int[2];

    private final float[] mappingParams = new float[2];
    /**
     * Only element 1, the inverted pitch, is ever written. Elements 0 and 2 stay 0.
     */
    private final float[] orientation = new float[3];

    private final String[] uniformNames;

    private float fov;
    private boolean uniformsDirty;

    /**
     * Creates a LittlePlanetShader
     */
    protected LittlePlanetShader(Context context) {
        super(context);
        uniformNames = new String[2];
        uniformNames[0] = shaderNames.mappingUniform;
        uniformNames[1] = shaderNames.littlePlanetFocalUniform;
        // not updated, so set here
        mappingParams[0] = 0.25f;
    }

    @Override
    String getFragmentSource() {
        return readRawResource(R.raw.little_planet);
    }

    @Override
    public void setOrientation(float yaw, float pitch, float roll) {
        // Yaw and roll are ignored. A pitch of 0 stores π/2, and a pitch of π/2 stores 0.
        orientation[1] = HALF_PI - pitch;
    }

    @Override
    public void setUniformHandle(int position, int handle) {
        uniformHandles[position] = handle;
        uniformsDirty = true;
    }

    @Override
    public void updateUniforms(KolorEyesVideoRenderer rndr, boolean isImage) {
        // The dirty flag re-sends the constant mapping value, and the focal, which is otherwise
        // sent only when the fov changes.
        if (uniformsDirty) {
            GLES20.glUniform1f(uniformHandles[0], mappingParams[0]);
            // Zeroing the cached FOV forces the branch below to re-send the focal to the newly set
            // handle.
            fov = 0;
            uniformsDirty = false;
        }
        if (fov != rndr.getFov()) {
            fov = rndr.getFov();
            //compute the actual mapping
            float focal = (float) Math.tan(Math.toRadians(fov / 2));
            GLES20.glUniform1f(uniformHandles[1], focal);
        }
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
    public float[] getOrientation() {
        // Returns null while the stored value is 0, which happens when it has never been set or
        // when the pitch was exactly π/2.
        return orientation[1] != 0 ? orientation : null;
    }

    @Override
    public int getUniformCount() {
        return 2;
    }
}

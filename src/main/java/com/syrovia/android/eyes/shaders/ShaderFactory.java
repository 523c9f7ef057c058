/*
 * Maps each projection to a single ShaderProgram instance per factory, creating it lazily on first
 * request. Because the ShaderProgram constructor compiles and links GL programs, the first request
 * for each projection issues GL calls. Later requests return the cached object.
 */
package com.syrovia.android.eyes.shaders;

import android.content.Context;

import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;

/**
 * A shader factory
 */
public class ShaderFactory {

    private final Context context;

    /**
     * Each field stays null until its projection is first requested.
     */
    private ShaderProgram goProShader;
    private ShaderProgram littlePlanetShader;
    private ShaderProgram rectilinearShader;
    private ShaderProgram sourceShader;

    /**
     * Creates a new instance of a ShaderFactory
     *
     * @param context a Context
     */
    public ShaderFactory(Context context) {
        this.context = context;
    }

    /**
     * Repeated calls with the same projection return the same instance, so any uniform state held
     * inside it persists across calls.
     */
    public ShaderProgram getShader(KolorEyesVideoSurfaceView.Projection projection) {
        // Remains null for any projection constant not listed in the switch. A null projection
        // makes the switch throw a NullPointerException.
        ShaderProgram shader = null;

        switch (projection) {
            case SOURCE:
                if (sourceShader == null) {
                    sourceShader = new SourceShader(context);
                }
                shader = sourceShader;
                break;
            case GOPRO_UNIFIED:
                if (goProShader == null) {
                    goProShader = new GoProUnifiedShader(context);
                }
                shader = goProShader;
                break;
            case RECTILINEAR:
                if (rectilinearShader == null) {
                    rectilinearShader = new RectilinearShader(context);
                }
                shader = rectilinearShader;
                break;
            case LITTLE_PLANET:
                if (littlePlanetShader == null) {
                    littlePlanetShader = new LittlePlanetShader(context);
                }
                shader = littlePlanetShader;
                break;
        }

        return shader;
    }
}

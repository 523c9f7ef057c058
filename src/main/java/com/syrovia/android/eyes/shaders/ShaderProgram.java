package com.syrovia.android.eyes.shaders;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.syrovia.android.eyes.R;
import com.syrovia.android.eyes.ShaderNames;
import com.syrovia.android.eyes.renderer.KolorEyesVideoRenderer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.EnumSet;

/**
 * Base class for all actual shader programs. This encapsulates the functionality for linking GL
 * programs and for presetting a discrete set of parameters in the form of controls. Some programs
 * don't require any manipulation of parameters, and the default implementation handles that.
 *
 * @see com.syrovia.android.eyes.shaders.GoProUnifiedShader
 * @see com.syrovia.android.eyes.shaders.LittlePlanetShader
 * @see com.syrovia.android.eyes.shaders.RectilinearShader
 * @see com.syrovia.android.eyes.shaders.SourceShader
 */
public abstract class ShaderProgram {

    /**
     * Names of the custom uniforms used by the shaders.
     */
    final ShaderNames shaderNames;

    /**
     * Use to extract resources
     */
    private final Context context;

    /**
     * Handles to the linked video program and the linked image program.
     */
    private final int videoProgram;
    private final int imageProgram;

    /**
     * Creates a new abstract shader program
     *
     * @param context a Context
     */
    protected ShaderProgram(Context context) {
        // The context must be assigned before any readRawResource call below, since reading a
        // resource goes through it.
        this.context = context;
        this.shaderNames = new ShaderNames();

        // getFragmentSource is called from this constructor, before the subclass's own field
        // initializers and constructor body have run, so overrides must depend only on resources.
        String vertexShader = readRawResource(R.raw.kolor_eyes_vertex);
        // Fragment source is the header, then the shared body, then the projection-specific part.
        // Only the header differs between the video and the image programs.
        final String fragmentShader = readRawResource(R.raw.kolor_eyes_fragment_header_video)
                + readRawResource(R.raw.kolor_eyes_fragment)
                + getFragmentSource();
        // Holds 0 if compiling or linking failed; the constructor does not throw in that case.
        videoProgram = linkProgram(vertexShader, fragmentShader);

        String vertexShaderImage = readRawResource(R.raw.kolor_eyes_vertex);
        String fragmentShaderImage = readRawResource(R.raw.kolor_eyes_fragment_header_image)
                + readRawResource(R.raw.kolor_eyes_fragment)
                + getFragmentSource();
        imageProgram = linkProgram(vertexShaderImage, fragmentShaderImage);
    }

    /**
     * Compiles a shader
     *
     * @param shaderType the GL type of the shader to compile
     * @param shaderCode a String with the actual shader code
     * @return the handle to the compiled shader, or 0 on failure
     */
    private int compileShader(int shaderType, String shaderCode) {
        // glCreateShader returns 0 on failure, and that 0 is passed straight back without logging.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e(getClass().getSimpleName(), "Could not compile shader " + shaderType + ":");
                Log.e(getClass().getSimpleName(), GLES20.glGetShaderInfoLog(shader));
                // A shader that failed to compile is deleted here, and 0 is returned to signal the
                // failure.
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Check for OpenGL errors
     *
     * @param tag Tag for this error
     * @param op  String describing the operation where the error occurred
     */
    public static void checkGlError(String tag, String op) {
        int error;
        // Throws on the first error read, so only that error is logged and any further queued
        // errors stay pending.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(tag, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Links a program with the provided vertex and fragment shaders
     *
     * @param vert The vertex shader Source
     * @param frag The fragment shader Source
     * @return A handle to the linked program
     */
    private int linkProgram(String vert, String frag) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vert);
        if (vs == 0) return 0;

        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, frag);
        if (fs == 0) {
            GLES20.glDeleteShader(vs);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vs);
            // This throws if any GL error is pending, including one left by an earlier unrelated
            // call.
            checkError("glAttachShader");
            GLES20.glAttachShader(program, fs);
            checkError("glAttachShader");
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A failed link deletes the program, and 0 is returned like a compile failure.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(getClass().getSimpleName(), "Could not link program: ");
                Log.e(getClass().getSimpleName(), GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }

        return program;
    }

    /**
     * Clear all OpenGl errors
     */
    public static void clearGlErrors() {
        // glGetError returns and clears one error flag per call, so it is polled until GL_NO_ERROR
        // to drain them all.
        int err = GLES20.GL_NO_ERROR;
        while ((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR) ;
    }

    /**
     * Returns the current minimum field of view that this shader can support
     *
     * @param rndr The video renderer that will be using this shader
     * @return the minimum field of view in degrees
     */
    public float getMinFov(KolorEyesVideoRenderer rndr) {
        // Default lower bound; getDefaultFov also starts from this value unless overridden.
        return 20.0f;
    }

    /**
     * Returns a handle to the appropriate GL program.
     *
     * @param isImage whether this is an image
     * @return a valid GL program handle
     */
    public final int getProgram(final boolean isImage) {
        return isImage ? imageProgram : videoProgram;
    }

    /**
     * Returns the source code of the fragment shader for this program
     *
     * @return a String with the fragment shader code
     */
    abstract String getFragmentSource();

    /**
     * Reads, parses and returns the source of a shader from a raw resource (.glsl)
     *
     * @param resourceId The unique ID for the target resource
     * @return A String with the shader source
     */
    protected final String readRawResource(int resourceId) {
        // Lines are re-joined with '\n', so every result ends with a newline. This keeps
        // concatenated sources from merging their last and first lines. An IOException yields
        // whatever was read so far.
        final InputStream inputStream = context.getResources().openRawResource(resourceId);
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String nextLine;
        final StringBuilder body = new StringBuilder();
        try {
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine).append('\n');
            }
        } catch (IOException ex) {
            //No Op
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ex) {
                //No Op
            }
        }
        return body.toString();
    }

    /**
     * Sets the current orientation, if applicable for this shader
     *
     * @param yaw   photosphere yaw
     * @param pitch photosphere pitch
     * @param roll  photosphere roll
     */
    public void setOrientation(float yaw, float pitch, float roll) {
    }

    /**
     * Sets the handle (ID) position for a custom uniform
     *
     * @param position The uniform position, 0 based
     * @param handle   The actual handle or ID
     */
    public void setUniformHandle(int position, int handle) {
    }

    /**
     * Updates the current set of uniforms, if applicable for this shader
     *
     * @param rndr    The video renderer that will be using this shader
     * @param isImage whether the current surface is an image
     */
    public void updateUniforms(KolorEyesVideoRenderer rndr, boolean isImage) {
    }

    /**
     * Shortcut to instance specific GL checks
     *
     * @param op String describing the operation where the error occurred
     */
    protected void checkError(String op) {
        checkGlError(getClass().getSimpleName(), op);
    }

    /**
     * Returns the default field of view at which this shader will start
     *
     * @param rndr The video renderer that will be using this shader
     * @return the default field of view in degrees
     */
    public float getDefaultFov(KolorEyesVideoRenderer rndr) {
        return getMinFov(rndr);
    }

    /**
     * Returns the name of a uniform for a given position
     *
     * @param position the position of the uniform, 0 based
     * @return The name of the uniform, as <code>String</code>.
     */
    public String getUniformName(int position) {
        // The default has no custom uniforms: every position gives null and getUniformCount is 0.
        return null;
    }

    /**
     * Returns a set of the uniforms supported by this shader program
     *
     * @return an EnumSet containing the uniforms
     */
    public abstract EnumSet getUniforms();

    /**
     * Returns the current maximum field of view that this shader can support
     *
     * @param rndr The video renderer that will be using this shader
     * @return the maximum field of view in degrees
     */
    public float getMaxFov(KolorEyesVideoRenderer rndr) {
        return 170.0f;
    }

    /**
     * Gets the current orientation
     *
     * @return a three element vector or null if not applicable
     */
    public float[] getOrientation() {
        // null means this shader keeps no orientation.
        return null;
    }

    /**
     * Returns the current maximum field of view that this shader can support based on its current
     * state. If the shader behaves differently on a given frame, it can return a different value
     * here.
     *
     * @param rndr The video renderer that will be using this shader
     * @return the maximum field of view in degrees
     */
    public float getCurrentMaxFov(KolorEyesVideoRenderer rndr) {
        // Defaults to the fixed maximum; override when the limit depends on per-frame state.
        return getMaxFov(rndr);
    }

    /**
     * Returns the number of custom uniforms supported by this shader
     *
     * @return the number of custom uniforms supported by this shader
     */
    public int getUniformCount() {
        // Subclasses with custom uniforms override this together with getUniformName and
        // setUniformHandle.
        return 0;
    }

    /**
     * Returns required yaw offset
     *
     * @param rndr a Renderer
     * @return a Float with the yaw offset in radians or null if not required
     */
    public Float getYawOffset(KolorEyesVideoRenderer rndr) {
        // null means no yaw offset is applied; the same convention holds for pitch and roll.
        return null;
    }

    /**
     * Returns required pitch offset
     *
     * @param rndr a Renderer
     * @return a Float with the pitch offset in radians or null if not required
     */
    public Float getPitchOffset(KolorEyesVideoRenderer rndr) {
        return null;
    }

    /**
     * Returns required roll offset
     *
     * @param rndr a Renderer
     * @return a Float with the roll offset in radians or null if not required
     */
    public Float getRollOffset(KolorEyesVideoRenderer rndr) {
        return null;
    }

}

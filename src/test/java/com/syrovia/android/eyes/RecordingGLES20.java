/*
 * Replaces GLES20 under Robolectric with a fake that hands out shader and program ids from one
 * counter, joins shader sources into their program and reports every compile and link as
 * successful. A location lookup succeeds only when the name appears twice in the program's source
 * with line comments removed, which counts as declared and used. Uniform locations index a list of
 * looked-up names, so uniform calls are logged by name. Viewport, program use, clear and draw
 * calls go, in order, into a public list that the tests read and clear.
 */
package com.syrovia.android.eyes;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test shadow of GLES20: links every program and logs "viewport x y w h", "use image|video",
 * "clear", "draw", glUniform1f as "name x" and glUniform2f as "name x y". Like GL, it finds only
 * the uniforms and attributes that a program's sources (comments left out) declare and use.
 */
@Implements(GLES20.class)
public class RecordingGLES20 {
    public static final List<String> log = new ArrayList<>();
    private static final Map<Integer, String> sources = new HashMap<>();
    /**
     * Every glGetUniformLocation call appends, so location i is the name of the i-th lookup,
     * repeated or failed lookups included.
     */
    private static final List<String> uniforms = new ArrayList<>();

    /**
     * Robolectric calls this between tests, so ids, sources and logs start empty for each test.
     */
    @Resetter
    public static void reset() {
        log.clear();
        sources.clear();
        uniforms.clear();
    }

    private static boolean uses(int program, String name) {
        // Strips // comments and needs two whole-word matches, one for the declaration and one for
        // a use; a source that declares uAspect but never reads it gives -1.
        Matcher matcher = Pattern.compile("\\b" + name + "\\b").matcher(sources.get(program).replaceAll("//.*", ""));
        return matcher.find() && matcher.find();
    }

    @Implementation
    protected static int glCreateShader(int type) {
        // Ids start at 1 and each new entry is size+1, so shaders and programs share one sequence
        // and 0 is never handed out.
        sources.put(sources.size() + 1, "");
        return sources.size();
    }

    @Implementation
    protected static int glCreateProgram() {
        return glCreateShader(0);
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        sources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        // The program's text becomes its shaders' text joined together, so uses() sees both the
        // vertex and the fragment source.
        sources.put(program, sources.get(program) + sources.get(shader));
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Status 1 makes every compile succeed.
        params[offset] = 1;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        // Status 1 makes every link succeed.
        params[offset] = 1;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return uses(program, name) ? 0 : -1;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        uniforms.add(name);
        return uses(program, name) ? uniforms.size() - 1 : -1;
    }

    @Implementation
    protected static void glUseProgram(int program) {
        // A program whose sources mention sampler2D counts as the still image one; any other
        // counts as video.
        log.add(sources.get(program).contains("sampler2D") ? "use image" : "use video");
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        log.add("viewport " + x + " " + y + " " + width + " " + height);
    }

    @Implementation
    protected static void glClear(int mask) {
        log.add("clear");
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        log.add("draw");
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        // A location of -1 makes get throw, so setting a uniform the program does not use fails
        // the test.
        log.add(uniforms.get(location) + " " + x);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        log.add(uniforms.get(location) + " " + x + " " + y);
    }
}

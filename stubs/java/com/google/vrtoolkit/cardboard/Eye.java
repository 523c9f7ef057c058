// Stand-in for the Cardboard VR SDK's Eye (com.google.vrtoolkit.cardboard), which is not served:
// one eye's view, viewport and field of view for a frame.
package com.google.vrtoolkit.cardboard;

/**
 * One eye of a frame: the monocular eye outside VR mode, else the left or the right eye.
 */
public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;
    final float[] eyeView = new float[16];
    final Viewport viewport = new Viewport();
    final FieldOfView fov;

    Eye(int type, FieldOfView fov) {
        this.type = type;
        this.fov = fov;
    }

    public int getType() {
        return type;
    }

    /**
     * The head view of the frame, as this stand-in draws no eye separation.
     */
    public float[] getEyeView() {
        return eyeView;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public FieldOfView getFov() {
        return fov;
    }
}

// Stand-in for the Cardboard VR SDK's Viewport (com.google.vrtoolkit.cardboard), which is not
// served: the rectangle of the surface one eye is drawn into.
package com.google.vrtoolkit.cardboard;

/**
 * A rectangle of the surface in pixels, origin at the bottom left as in glViewport.
 */
public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

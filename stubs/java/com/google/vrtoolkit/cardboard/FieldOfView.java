// Stand-in for the Cardboard VR SDK's FieldOfView (com.google.vrtoolkit.cardboard), which is not
// served: the angles one eye sees through its lens.
package com.google.vrtoolkit.cardboard;

/**
 * Angles in degrees from the eye's axis to the top and bottom edges of its view.
 */
public class FieldOfView {
    private final float top;
    private final float bottom;

    FieldOfView(float top, float bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }
}

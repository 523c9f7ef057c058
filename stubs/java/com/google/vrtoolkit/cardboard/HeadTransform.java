// Stand-in for the Cardboard VR SDK's HeadTransform (com.google.vrtoolkit.cardboard), which is not
// served: the head's orientation for one frame.
package com.google.vrtoolkit.cardboard;

/**
 * The head view of a frame: a column-major view matrix from the world (y up, -z ahead at the last
 * reset) to the head, for the device held in landscape with its top to the left.
 */
public class HeadTransform {
    final float[] headView = new float[16];
}

// Source projection: the equirectangular image itself, its angles laid out linearly on the view,
// centred on yaw and pitch.

// Radians, positive to the right.
uniform float uYaw;
// Radians, positive downwards.
uniform float uPitch;
// Vertical field of view in degrees.
uniform float uFov;

void main() {
    vec2 angles = viewPoint() * radians(uFov) / 2.0;
    gl_FragColor = equirectangular(uYaw + angles.x, angles.y - uPitch);
}

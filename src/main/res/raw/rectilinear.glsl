// Rectilinear projection: a pinhole view of the sphere.

// Rotation from view rays to the sphere.
uniform mat4 uMVPMatrix;
// Vertical field of view in degrees.
uniform float uFov;

void main() {
    vec3 ray = vec3(viewPoint() * tan(radians(uFov) / 2.0), -1.0);
    gl_FragColor = lookup((uMVPMatrix * vec4(ray, 0.0)).xyz);
}

// Little planet projection: a stereographic view, which the shader's orientation turns towards
// the ground, so the horizon wraps around the centre.

// Rotation from view rays to the sphere.
uniform mat4 uMVPMatrix;
// Scale from the focal value to tan(angle from the view centre / 2).
uniform float uMapping;
// tan(fov / 2).
uniform float uLittlePlanetFocal;

void main() {
    // Inverse stereographic projection of q, where |q| = tan(angle / 2).
    vec2 q = viewPoint() * uMapping * uLittlePlanetFocal;
    vec3 ray = vec3(2.0 * q, dot(q, q) - 1.0);
    gl_FragColor = lookup((uMVPMatrix * vec4(ray, 0.0)).xyz);
}

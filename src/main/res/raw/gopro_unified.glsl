// GoPro unified projection: the unified camera model, from a pinhole view (mapping 0) to a
// stereographic one (mapping 1), which opens the view past 180 degrees.

// Rotation from view rays to the sphere.
uniform mat4 uMVPMatrix;
// The model's xi, from the field of view: 0 up to 90 degrees, 1 from 180.
uniform float uMapping;
// (1 + xi) times the model's image radius at the top edge of the view.
uniform float uGoProFocal;

void main() {
    // Point on the model's image plane, then lifted back onto the unit sphere.
    vec2 m = viewPoint() * uGoProFocal / (1.0 + uMapping);
    float r2 = dot(m, m);
    float eta = (uMapping + sqrt(1.0 + (1.0 - uMapping * uMapping) * r2)) / (1.0 + r2);
    vec3 ray = vec3(eta * m, uMapping - eta);
    gl_FragColor = lookup((uMVPMatrix * vec4(ray, 0.0)).xyz);
}

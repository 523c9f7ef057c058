// Shared part of every fragment program, between the header (which declares uTexture) and the
// projection part (which holds main). Angles are in radians; a direction has x to the right,
// y up and -z ahead.

// Viewport height in pixels, twice.
uniform vec2 uScale;
// Width over height of the viewport, then 1.
uniform vec2 uAspect;
// Origin of this eye's viewport in window pixels.
uniform vec2 uViewportOffset;
// Angles the whole texture spans: mono is (2 pi, pi), side by side (4 pi, pi), over/under (2 pi, 2 pi).
uniform vec2 uRange;
// Texture origin of this eye's image: 0 or 0.5 along the split.
uniform vec2 uOffset;

const float PI = 3.14159265;

// The fragment on the view plane: y from -1 (bottom) to 1 (top), x from -aspect to aspect.
vec2 viewPoint() {
    return (gl_FragCoord.xy - uViewportOffset) / uScale * 2.0 - uAspect;
}

// Colour of the equirectangular image at a longitude (0 ahead, positive to the right) and a
// latitude (positive up). The image's left edge is longitude -pi and its top row latitude pi / 2.
vec4 equirectangular(float lon, float lat) {
    vec2 angles = vec2(mod(lon + PI, 2.0 * PI), PI / 2.0 - lat);
    return texture2D(uTexture, angles / uRange + uOffset);
}

// Colour of the image in a direction, which need not be normalized.
vec4 lookup(vec3 dir) {
    dir = normalize(dir);
    return equirectangular(atan(dir.x, -dir.z), asin(clamp(dir.y, -1.0, 1.0)));
}

package com.syrovia.android.eyes;

/**
 * Names of the uniforms the renderer and the shaders look up, as declared in the GLSL sources
 * under res/raw.
 */
public class ShaderNames {

    /**
     * Texture unit of the video or bitmap, declared by the fragment headers.
     */
    public final String sampler = "uTexture";

    /**
     * Viewport height in pixels, twice, which turns gl_FragCoord into view units.
     */
    public final String scale = "uScale";

    /**
     * Width over height of the viewport, then 1.
     */
    public final String aspect = "uAspect";

    /**
     * Angles in radians that the whole texture spans, horizontally then vertically.
     */
    public final String range = "uRange";

    /**
     * Texture origin of the current eye's image, as fractions of the texture.
     */
    public final String offset = "uOffset";

    /**
     * Origin of the current eye's viewport in window pixels.
     */
    public final String viewportOffset = "uViewportOffset";

    /**
     * Rotation from view rays to the sphere.
     */
    public final String mvp = "uMVPMatrix";

    /**
     * Yaw in radians, positive to the right.
     */
    public final String yaw = "uYaw";

    /**
     * Pitch in radians, positive downwards.
     */
    public final String pitch = "uPitch";

    /**
     * Vertical field of view in degrees.
     */
    public final String fov = "uFov";

    /**
     * Mapping value of the GoPro unified and little planet projections.
     */
    public final String mappingUniform = "uMapping";

    /**
     * Focal value of the GoPro unified projection.
     */
    public final String goProFocalUniform = "uGoProFocal";

    /**
     * Focal value of the little planet projection.
     */
    public final String littlePlanetFocalUniform = "uLittlePlanetFocal";
}

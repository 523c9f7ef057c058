#extension GL_OES_EGL_image_external : require
// Header of the video programs: frames come from the external texture a SurfaceTexture fills.
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif

uniform samplerExternalOES uTexture;

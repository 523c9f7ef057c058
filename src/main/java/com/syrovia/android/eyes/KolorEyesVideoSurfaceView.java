/*
 * Presents a Cardboard GL view that passes all rendering and camera state to a
 * KolorEyesVideoRenderer. The view builds that renderer in its constructor and gives it the
 * hosting context as the SurfaceTextureCallback. Public getters and setters forward to the
 * renderer, turning its pitch, roll and yaw from radians into degrees. Switching to the HMD
 * display mode also toggles system-UI full-screen flags on the host Activity. Nested enums list
 * projections, display modes and stereo modes, and each can step forward or backward through its
 * constants with wraparound.
 */
package com.syrovia.android.eyes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.syrovia.android.eyes.renderer.KolorEyesVideoRenderer;

public class KolorEyesVideoSurfaceView extends CardboardView {
    /**
     * Null only in edit mode; every public forwarder below dereferences it, so those calls assume
     * a real runtime context.
     */
    private final KolorEyesVideoRenderer renderer;
    private final Activity activity;

    public KolorEyesVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // The GL ES 2 client version is set before setRenderer, as GLSurfaceView requires that
            // order.
            setEGLContextClientVersion(2);
            // The renderer reports its SurfaceTexture back through this callback, so the hosting
            // context must implement it or construction fails with a RuntimeException.
            if (!(context instanceof SurfaceTextureCallback)) {
                throw new RuntimeException("User of " + getClass().getSimpleName() + " must implement SurfaceTextureCallback");
            }
            renderer = new KolorEyesVideoRenderer(context, this, (SurfaceTextureCallback) context);
            setRenderer(renderer);
        } else {
            renderer = null;
        }

        // Needed for full-screen capabilities
        this.activity = isInEditMode() ? null : (Activity) context;
    }

    /**
     * Adds or removes only the full-screen bits and keeps every other system-UI flag already on
     * the decor view: enabling ORs them in, disabling masks them out with the complement.
     */
    private void setFullScreen(final boolean fullscreen) {
        final int currentFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int fullscreenFlag;
        // Immersive sticky mode is available from KitKat on; older releases get only the
        // full-screen and hide-navigation bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fullscreenFlag = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            fullscreenFlag = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (fullscreen) {
            activity.getWindow().getDecorView().setSystemUiVisibility(currentFlags | fullscreenFlag);
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(currentFlags & ~fullscreenFlag);
        }
    }


    /**
     * Implemented by the view's Context so the renderer can hand over the SurfaceTexture it
     * creates.
     */
    public interface SurfaceTextureCallback {
        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);
    }

    public enum Projection {
        SOURCE(R.string.projection_name_source),
        GOPRO_UNIFIED(R.string.projection_name_gopro_unified),
        RECTILINEAR(R.string.projection_name_rectilinear),
        LITTLE_PLANET(R.string.projection_name_little_planet);

        /**
         * Cached copy of values(), so getNext and getPrevious don't allocate a fresh array on each
         * call.
         */
        private static Projection[] mProjections = Projection.values();

        private int mResourceId;

        Projection(int resourceId) {
            mResourceId = resourceId;
        }

        public String getName(Context context) {
            return context.getString(mResourceId);
        }

        public Projection getNext() {
            // Wraps at the end: LITTLE_PLANET (ordinal 3) gives (3 + 1) % 4 = 0, which is SOURCE.
            return mProjections[(this.ordinal() + 1) % mProjections.length];
        }


        public Projection getPrevious() {
            // Adding the length keeps the left operand non-negative, because Java's % can return
            // negative results: SOURCE gives (0 - 1 + 4) % 4 = 3, which is LITTLE_PLANET.
            return mProjections[(this.ordinal() - 1 + mProjections.length) % mProjections.length];
        }
    }

    public enum VideoDisplayMode {
        MODE_NORMAL(R.string.display_mode_name_normal),
        MODE_HMD(R.string.display_mode_name_hmd);

        private static VideoDisplayMode[] mVideoModes = VideoDisplayMode.values();

        private int mResourceId;

        VideoDisplayMode(int resourceId) {
            mResourceId = resourceId;
        }

        public String getName(Context context) {
            return context.getString(mResourceId);
        }

        public VideoDisplayMode getNext() {
            // With two constants, next and previous both return the other mode.
            return mVideoModes[(this.ordinal() + 1) % mVideoModes.length];
        }

        public VideoDisplayMode getPrevious() {
            return mVideoModes[(this.ordinal() - 1 + mVideoModes.length) % mVideoModes.length];
        }
    }

    public enum VideoStereoMode {
        MONO(R.string.stereo_mode_name_mono),
        STEREO_3D_SIDE_BY_SIDE(R.string.stereo_mode_name_sbs),
        STEREO_3D_SIDE_BY_SIDE_INVERTED(R.string.stereo_mode_name_sbsi),
        STEREO_3D_OVER_UNDER(R.string.stereo_mode_name_ou),
        STEREO_3D_OVER_UNDER_INVERTED(R.string.stereo_mode_name_oui);

        private static VideoStereoMode[] mVideoModes = VideoStereoMode.values();
        private int mResourceId;

        VideoStereoMode(int resourceId) {
            mResourceId = resourceId;
        }

        public String getName(Context context) {
            return context.getString(mResourceId);
        }

        /**
         * Same wraparound as Projection: STEREO_3D_OVER_UNDER_INVERTED (ordinal 4) steps to (4 +
         * 1) % 5 = 0, which is MONO.
         */
        public VideoStereoMode getNext() {
            return mVideoModes[(this.ordinal() + 1) % mVideoModes.length];
        }

        public VideoStereoMode getPrevious() {
            return mVideoModes[(this.ordinal() - 1 + mVideoModes.length) % mVideoModes.length];
        }
    }

    /**
     * Bit flags for setCameraControl that can be combined with OR, so GYRO | TOUCH = 5; ALL is -1,
     * which has every bit set.
     */
    public static final int CAMERA_CONTROL_NONE = 0;
    public static final int CAMERA_CONTROL_GYRO = 1;
    public static final int CAMERA_CONTROL_TOUCH = 4;
    public static final int CAMERA_CONTROL_PINCH = 8;
    public static final int CAMERA_CONTROL_ALL = -1;

    public void cleanView() {
        this.renderer.clean();
    }

    public void displayBitmap(final Bitmap bitmap) {
        this.renderer.setBitmap(bitmap);
    }

    public float getFov() {
        return this.renderer.getFov();
    }

    public float getPitch() {
        // The renderer's angle is converted from radians to degrees, and roll and yaw below are
        // converted the same way.
        return (float) Math.toDegrees(this.renderer.getPitch());
    }

    public Projection getProjection() {
        return this.renderer.getProjection();
    }

    public float getRoll() {
        return (float) Math.toDegrees(this.renderer.getRoll());
    }

    public VideoDisplayMode getVideoDisplayMode() {
        return this.renderer.getDisplayMode();
    }

    public VideoStereoMode getVideoStereoMode() {
        return this.renderer.getStereoMode();
    }

    public float getYaw() {
        return (float) Math.toDegrees(this.renderer.getYaw());
    }

    public void setCameraControl(final int cameraControl) {
        // Passes the CAMERA_CONTROL_* bit mask through to the renderer unchanged.
        this.renderer.setInputFlags(cameraControl);
    }

    public float setFov(final float fov) {
        // Returns whatever value the renderer reports after applying the requested field of view.
        return this.renderer.setFov(fov);
    }

    public boolean setProjection(final Projection projection) {
        return this.renderer.setProjection(projection);
    }

    public boolean setVideoDisplayMode(final VideoDisplayMode videoDisplayMode) {
        // Full-screen is applied before the renderer call, whatever that call returns; any mode
        // other than MODE_HMD clears the flags.
        setFullScreen(videoDisplayMode == VideoDisplayMode.MODE_HMD);
        return this.renderer.setDisplayMode(videoDisplayMode);
    }

    public boolean setVideoStereoMode(final VideoStereoMode videoStereoMode) {
        return this.renderer.setStereoMode(videoStereoMode);
    }
}

// Stand-in for the Cardboard VR SDK's CardboardView (com.google.vrtoolkit.cardboard), which is not
// served: a GLSurfaceView that drives a StereoRenderer, with one monocular eye, or two eyes side by
// side when VR mode is on, and the head transform from the device's rotation-vector sensor.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView whose own Renderer callbacks call the StereoRenderer: onDrawFrame gives it the
 * head transform, then each eye with its viewport set, then the finished frame. The sensor is
 * listened to while the view is attached.
 */
public class CardboardView extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {

    /**
     * Angle in degrees from each lens's axis to the top, and to the bottom, of its view.
     */
    private static final float LENS_HALF_FOV = 40.0f;

    private final SensorManager sensorManager;
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye monocularEye = new Eye(Eye.Type.MONOCULAR, new FieldOfView(LENS_HALF_FOV, LENS_HALF_FOV));
    private final Eye leftEye = new Eye(Eye.Type.LEFT, new FieldOfView(LENS_HALF_FOV, LENS_HALF_FOV));
    private final Eye rightEye = new Eye(Eye.Type.RIGHT, new FieldOfView(LENS_HALF_FOV, LENS_HALF_FOV));
    private final Viewport surfaceViewport = new Viewport();

    /**
     * Device-to-world rotation of the last reading, row-major, world x east, y north, z up. It
     * starts as a device held upright in landscape facing north, which gives the identity head view.
     */
    private final float[] deviceRotation = {0, -1, 0, 0, 0, -1, 1, 0, 0};
    private final float[] rawHeadView = new float[16];
    private final float[] recenter = new float[16];

    /**
     * Heading in radians that resetHeadTracker made the new straight ahead.
     */
    private float headingOffset;

    private StereoRenderer stereoRenderer;
    private boolean vrMode;

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setRenderer(StereoRenderer renderer) {
        stereoRenderer = renderer;
        setRenderer((GLSurfaceView.Renderer) this);
    }

    /**
     * On: two eyes side by side, each with the lens field of view. Off: one monocular eye.
     */
    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    /**
     * Does nothing: this stand-in draws no settings button.
     */
    public void setSettingsButtonEnabled(boolean enabled) {
    }

    /**
     * Does nothing: this stand-in predicts no head motion.
     */
    public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
    }

    /**
     * Does nothing: this stand-in changes no GL state around the renderer's calls.
     */
    public void setRestoreGLStateEnabled(boolean enabled) {
    }

    /**
     * Makes the current heading straight ahead; pitch and roll stay as the device is held.
     */
    public void resetHeadTracker() {
        synchronized (deviceRotation) {
            fillRawHeadView();
            headingOffset = (float) Math.atan2(-rawHeadView[2], rawHeadView[10]);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        sensorManager.unregisterListener(this);
        super.onDetachedFromWindow();
        if (stereoRenderer != null) {
            stereoRenderer.onRendererShutdown();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (deviceRotation) {
            SensorManager.getRotationMatrixFromVector(deviceRotation, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        stereoRenderer.onSurfaceCreated(config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceViewport.setViewport(0, 0, width, height);
        stereoRenderer.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (deviceRotation) {
            fillRawHeadView();
            Matrix.setRotateM(recenter, 0, (float) Math.toDegrees(-headingOffset), 0, 1, 0);
            Matrix.multiplyMM(headTransform.headView, 0, rawHeadView, 0, recenter, 0);
        }
        stereoRenderer.onNewFrame(headTransform);
        if (vrMode) {
            int half = surfaceViewport.width / 2;
            leftEye.viewport.setViewport(0, 0, half, surfaceViewport.height);
            rightEye.viewport.setViewport(half, 0, surfaceViewport.width - half, surfaceViewport.height);
            drawEye(leftEye);
            drawEye(rightEye);
        } else {
            monocularEye.viewport.setViewport(0, 0, surfaceViewport.width, surfaceViewport.height);
            drawEye(monocularEye);
        }
        stereoRenderer.onFinishFrame(surfaceViewport);
    }

    private void drawEye(Eye eye) {
        System.arraycopy(headTransform.headView, 0, eye.eyeView, 0, 16);
        GLES20.glViewport(eye.viewport.x, eye.viewport.y, eye.viewport.width, eye.viewport.height);
        stereoRenderer.onDrawEye(eye);
    }

    /**
     * Column-major view matrix from the world (x east, y up, z south) to the head of a device in
     * landscape with its top to the left: the head's right is the device's -y, its up the device's
     * x, its back the device's z. Caller holds deviceRotation.
     */
    private void fillRawHeadView() {
        float[] r = deviceRotation;
        rawHeadView[0] = -r[1];
        rawHeadView[4] = -r[7];
        rawHeadView[8] = r[4];
        rawHeadView[1] = r[0];
        rawHeadView[5] = r[6];
        rawHeadView[9] = -r[3];
        rawHeadView[2] = r[2];
        rawHeadView[6] = r[8];
        rawHeadView[10] = -r[5];
        rawHeadView[15] = 1.0f;
    }

    /**
     * What the view calls on the GL thread.
     */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }
}

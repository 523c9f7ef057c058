/*
 * Renders a video frame from a SurfaceTexture on an external texture, or a still bitmap, through a
 * projection shader onto a screen-filling quad for each Cardboard eye. Setters and touch or pinch
 * input only store state and set dirty bits. onDrawEye then swaps the shader when needed, binds
 * the texture and re-sends only the uniform groups whose bits are set. Orientation combines the
 * gyroscope head matrix, the touch yaw and pitch offsets and the shader's own orientation, each
 * clamped by shader limits. Separate locks guard the dirty bits, the matrices, the bitmap and the
 * frame state.
 */
package com.syrovia.android.eyes.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.syrovia.android.eyes.KolorEyesVideoSurfaceView;
import com.syrovia.android.eyes.SessionTimer;
import com.syrovia.android.eyes.ShaderNames;
import com.syrovia.android.eyes.shaders.ShaderFactory;
import com.syrovia.android.eyes.shaders.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.EnumSet;

import javax.microedition.khronos.egl.EGLConfig;

public class KolorEyesVideoRenderer implements SurfaceTexture.OnFrameAvailableListener, View.OnTouchListener, CardboardView.StereoRenderer {
	private final boolean hasGyroscope;
	private final ShaderNames uniformNames;
	private final ShaderFactory shaderLoader;
	private final KolorEyesVideoSurfaceView view;
	/**
	 * Shared with RendererScaleCallbacks, which stops it when a pinch starts so the fingers no
	 * longer pan the view.
	 */
	final InertiaTracker touchTracker;
	/**
	 * Copy made by setBitmap, uploaded once and recycled by bindVideoTexture, always under
	 * bitmapLock.
	 */
	private Bitmap pendingBitmap;
	/**
	 * Null until the first successful prepareShader; the clamp methods and orientation getters
	 * treat null as no limits and no extra orientation.
	 */
	ShaderProgram activeShader;

	private KolorEyesVideoSurfaceView.SurfaceTextureCallback surfaceTextureCallback;

	/**
	 * GL locations for the current program; the optional ones hold -1 when the shader does not
	 * list them, which makes applyUniforms skip them.
	 */
	private int positionHandle;
	private int samplerHandle;
	private int scaleHandle;
	private int aspectHandle;
	private int rangeHandle;
	private int offsetHandle;
	private int viewportOffsetHandle;
	private int mvpHandle;
	private int yawHandle;
	private int pitchHandle;
	private int fovHandle;
	private int viewportWidth;
	private int viewportHeight;
	private int viewportX;
	private int textureExternal;
	private int texture2d;
	private SurfaceTexture surfaceTexture;

	/**
	 * True while a bitmap is shown instead of video; it picks both the texture target and the
	 * program variant.
	 */
	private boolean hasBitmap;
	/**
	 * Set by setBitmap and clean; cleared by bindVideoTexture after an upload, or by prepareShader
	 * when no bitmap is left.
	 */
	private boolean bitmapDirty;

	/**
	 * frameAvailable and needsRedraw are guarded by the renderer's own monitor; needsRedraw starts
	 * true so the eyes stay black until the first frame.
	 */
	private boolean frameAvailable;
	private boolean needsRedraw = true;

	private final Object flagsLock;
	/**
	 * Bits: 1 orientation, 2 viewport, 4 field of view, 8 sampler, DIRTY_STEREO stereo range and
	 * offset; markDirty(-1) sets them all.
	 */
	private int dirtyFlags;
	private final Object bitmapLock;

	private KolorEyesVideoSurfaceView.Projection activeProjection;
	/**
	 * The projection asked for; activeProjection follows it only once prepareShader obtains a
	 * shader for it.
	 */
	private KolorEyesVideoSurfaceView.Projection requestedProjection = KolorEyesVideoSurfaceView.Projection.RECTILINEAR;
	KolorEyesVideoSurfaceView.VideoStereoMode stereoMode = KolorEyesVideoSurfaceView.VideoStereoMode.MONO;
	KolorEyesVideoSurfaceView.VideoDisplayMode displayMode = KolorEyesVideoSurfaceView.VideoDisplayMode.MODE_NORMAL;
	private final Object matrixLock;
	/**
	 * Four corners at z = -1, three floats each, in the order a triangle strip needs to cover the
	 * screen: top-left, bottom-left, top-right, bottom-right.
	 */
	private final float[] quadVertices;
	private FloatBuffer vertexBuffer;
	/**
	 * rotationMatrix is scratch space; mvpMatrix is the result uploaded as the MVP uniform.
	 */
	private float[] rotationMatrix = new float[16], mvpMatrix = new float[16];
	/**
	 * Touch-driven additions to the head yaw and pitch, in radians.
	 */
	private float yawOffset, pitchOffset;

	/**
	 * Radians per unit of tracker velocity; touch positions are fractions of the view size, so a
	 * velocity of 0.1 turns the view by 2.5 degrees.
	 */
	private static final float TOUCH_SENSITIVITY = (float)Math.toRadians(25.0);
	/**
	 * Defaults until prepareShader replaces them with the shader's limits; setFov clamps to them.
	 */
	float minFov = 20.0F, maxFov = 170.0F;

	private final AnimatedFloat fovAnimator;
	/**
	 * Head pose from the gyroscope, remapped for display rotation; it starts as the identity, so
	 * yaw, pitch and roll read 0 without sensor input.
	 */
	private float[] headMatrix = new float[16];
	private final Display display;
	private final ScaleGestureDetector scaleDetector;

	private static final int DIRTY_STEREO = 0x10;

	private int inputFlags;

	public KolorEyesVideoRenderer(Context context, KolorEyesVideoSurfaceView view, KolorEyesVideoSurfaceView.SurfaceTextureCallback callback) {
		fovAnimator = new AnimatedFloat(90.0f);
		flagsLock = new Object();
		matrixLock = new Object();
		bitmapLock = new Object();
		sessionTimer = new SessionTimer();
		inputFlags = KolorEyesVideoSurfaceView.CAMERA_CONTROL_ALL;
		touchTracker = new InertiaTracker();
		quadVertices = (new float[] {
			-1F, 1F, -1F, -1F, -1F, -1F,
			1F, 1F, -1F, 1F, -1F, -1F
		});
		// Direct buffer in native order, four bytes per float, with the position reset to 0 so GL
		// reads from the first vertex.
		vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(quadVertices).position(0);
		Matrix.setIdentityM(headMatrix, 0);
		shaderLoader = new ShaderFactory(context);
		uniformNames = new ShaderNames();
		surfaceTextureCallback = callback;
		this.view = view;
		// VR mode stays off until setDisplayMode chooses MODE_HMD.
		this.view.setVRModeEnabled(false);
		this.view.setSettingsButtonEnabled(false);
		this.view.setElectronicDisplayStabilizationEnabled(false);
		this.view.setRestoreGLStateEnabled(false);
		display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.view.setOnTouchListener(this);
		scaleDetector = new ScaleGestureDetector(context, new FovScaleListener(new RendererFovProvider(this), new RendererScaleCallbacks(this)));
		// Without a gyroscope, head tracking is never applied and pitchOffset always counts in
		// getPitch.
		hasGyroscope = ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
	}

	/**
	 * If min exceeds max, the result is min.
	 */
	private static float clamp(float val, float min, float max) {
		return Math.max(Math.min(val, max), min);
	}

	/**
	 * A required uniform that the linked program lacks, including one dropped as unused, aborts
	 * with a RuntimeException, so only names that every shader uses should pass through here.
	 */
	private int getUniformLocation(int program, String name) {
		int result = GLES20.glGetUniformLocation(program, name);
		ShaderProgram.checkGlError("KolorEyesVideoRenderer", (new StringBuilder()).append("glGetUniformLocation ").append(name).toString());
		if(result == -1)
			throw new RuntimeException((new StringBuilder()).append("Could not get attrib location for ").append(name).toString());
		return result;
	}

	/**
	 * Takes the value unclamped, so callers bound it; updating the rotation matrix also sets
	 * orientation bit 1.
	 */
	void setFovInternal(float fov, boolean immediate) {
		fovAnimator.animateTo(fov, immediate);
		markDirty(4);
		updateRotationMatrix();
	}

	/**
	 * Draws one eye with the program already in use. It refreshes the head matrix from the eye
	 * view when gyro control applies, rebuilds the matrices, sets per-eye stereo uniforms in HMD
	 * mode, then draws the quad.
	 */
	private void renderEye(Eye eye) {
		boolean rightEye = eye.getType() == Eye.Type.RIGHT;
		float[] eyeTransform = eye.getEyeView();
		synchronized(matrixLock) {
			// Rotations outside the four cases leave headMatrix as it was.
			if((isHmdMode() || (inputFlags & KolorEyesVideoSurfaceView.CAMERA_CONTROL_GYRO) != 0) && hasGyroscope)
				switch(display.getRotation()) {
				case Surface.ROTATION_0:
					SensorManager.remapCoordinateSystem(eyeTransform, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, headMatrix);
					break;

				default:
					break;

				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(eyeTransform, SensorManager.AXIS_X, SensorManager.AXIS_Y, headMatrix);
					break;

				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(eyeTransform, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, headMatrix);
					break;

				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(eyeTransform, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, headMatrix);
					break;
				}
			// Runs with or without the gyroscope, copying the eye view's negated element 12 into
			// element 14; updateRotationMatrix keeps this element while it rebuilds the 3x3 block.
			headMatrix[14] = -eyeTransform[12];
			updateRotationMatrix();
		}
		// In HMD mode the two eyes need different offsets, so stereo uniforms are set for every
		// eye rather than only when DIRTY_STEREO is set.
		if(isHmdMode()) updateStereoUniforms(rightEye);
		// A stride of 12 bytes is three floats per vertex, matching quadVertices.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		ShaderProgram.checkGlError("KolorEyesVideoRenderer", "glVertexAttribPointer maPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		ShaderProgram.checkGlError("KolorEyesVideoRenderer", "glEnableVertexAttribArray maPositionHandle");
		applyUniforms(rightEye);
		// Four vertices drawn as a strip give two triangles covering the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		ShaderProgram.checkGlError("KolorEyesVideoRenderer", "glDrawArrays");
	}

	/**
	 * Asks for the program variant matching hasBitmap, and a zero program leaves the old handles
	 * in place. Optional uniforms are looked up only when the shader lists their UniformFlag and
	 * are otherwise set to -1. The shader's own extra uniforms get their handles stored back in
	 * it.
	 */
	private void bindShaderLocations(ShaderProgram shader) {
		int program = shader.getProgram(hasBitmap);
		if(program == 0) return;
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		ShaderProgram.checkGlError("KolorEyesVideoRenderer", "glGetAttribLocation aPosition");
		if(positionHandle == -1)
			throw new RuntimeException("Could not get attrib location for aPosition");
		samplerHandle = getUniformLocation(program, uniformNames.sampler);
		scaleHandle = getUniformLocation(program, uniformNames.scale);
		aspectHandle = getUniformLocation(program, uniformNames.aspect);
		rangeHandle = getUniformLocation(program, uniformNames.range);
		offsetHandle = getUniformLocation(program, uniformNames.offset);
		viewportOffsetHandle = getUniformLocation(program, uniformNames.viewportOffset);
		EnumSet uniformFlags = shader.getUniforms();
		if(uniformFlags != null && uniformFlags.contains(UniformFlag.MVP))
			mvpHandle = getUniformLocation(program, uniformNames.mvp);
		else
			mvpHandle = -1;
		if(uniformFlags != null && uniformFlags.contains(UniformFlag.YAW))
			yawHandle = getUniformLocation(program, uniformNames.yaw);
		else
			yawHandle = -1;
		if(uniformFlags != null && uniformFlags.contains(UniformFlag.PITCH))
			pitchHandle = getUniformLocation(program, uniformNames.pitch);
		else
			pitchHandle = -1;
		if(uniformFlags != null && uniformFlags.contains(UniformFlag.FOV))
			fovHandle = getUniformLocation(program, uniformNames.fov);
		else
			fovHandle = -1;
		for(int i = 0; i < shader.getUniformCount(); i++) {
			int uniformHandle = getUniformLocation(program, shader.getUniformName(i));
			shader.setUniformHandle(i, uniformHandle);
		}

	}

	/**
	 * Limits yaw to plus or minus getYawOffset when the shader returns one, while null means
	 * unlimited; with a limit of 1.0, an input of 1.4 becomes 1.0.
	 */
	private float clampYaw(float yaw) {
		return activeShader != null && activeShader.getYawOffset(this) != null ? clamp(yaw, -activeShader.getYawOffset(this).floatValue(), activeShader.getYawOffset(this).floatValue()) : yaw;
	}

	/**
	 * Only ORs bits under flagsLock, so any thread may call it; only applyUniforms clears the
	 * bits.
	 */
	private void markDirty(int flag) {
		synchronized(flagsLock) {
			dirtyFlags |= flag;
		}
	}

	/**
	 * Mono uses range (2π, π) with no offset. Each split layout doubles the range along its split
	 * axis, 4π horizontally for side-by-side and 2π vertically for over-under, and gives one eye
	 * an offset of 0.5 on that axis; the inverted layouts swap which eye gets it.
	 */
	@SuppressWarnings("incomplete-switch")
	private void updateStereoUniforms(boolean rightEye) {
		switch(stereoMode) {
		case STEREO_3D_OVER_UNDER:
			GLES20.glUniform2f(rangeHandle, 6.2831855F, 6.2831855F);
			GLES20.glUniform2f(offsetHandle, 0.0F, !rightEye ? 0.0F : 0.5F);
			break;

		case STEREO_3D_OVER_UNDER_INVERTED:
			GLES20.glUniform2f(rangeHandle, 6.2831855F, 6.2831855F);
			GLES20.glUniform2f(offsetHandle, 0.0F, rightEye ? 0.0F : 0.5F);
			break;

		case STEREO_3D_SIDE_BY_SIDE:
			GLES20.glUniform2f(rangeHandle, 12.566371F, 3.1415927F);
			GLES20.glUniform2f(offsetHandle, !rightEye ? 0.0F : 0.5F, 0.0F);
			break;

		case STEREO_3D_SIDE_BY_SIDE_INVERTED:
			GLES20.glUniform2f(rangeHandle, 12.566371F, 3.1415927F);
			GLES20.glUniform2f(offsetHandle, rightEye ? 0.0F : 0.5F, 0.0F);
			break;

		default:
			GLES20.glUniform2f(rangeHandle, 6.2831855F, 3.1415927F);
			GLES20.glUniform2f(offsetHandle, 0.0F, 0.0F);
			break;
		}
	}

	private float clampPitch(float pitch) {
		return activeShader != null && activeShader.getPitchOffset(this) != null ? clamp(pitch, -activeShader.getPitchOffset(this).floatValue(), activeShader.getPitchOffset(this).floatValue()) : pitch;
	}

	/**
	 * Uploads only the groups whose dirty bits are set, then clears all bits while still holding
	 * flagsLock, so a bit set meanwhile waits and is not lost. renderEye calls
	 * updateRotationMatrix for every eye before this, so bit 1 is always set here and an animating
	 * field of view advances on each draw.
	 */
	private void applyUniforms(boolean rightEye) {
		synchronized(flagsLock) {
			if(dirtyFlags != 0) {
				if((dirtyFlags & 1) != 0) {
					if(mvpHandle != -1)
						synchronized(matrixLock) {
							GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
						}
					if(yawHandle != -1)
						synchronized(matrixLock) {
							GLES20.glUniform1f(yawHandle, getYaw());
						}
					if(pitchHandle != -1)
						synchronized(matrixLock) {
							GLES20.glUniform1f(pitchHandle, getPitch());
						}
				}
				if((dirtyFlags & 2) != 0) {
					// Both components are the viewport height; the width enters through the aspect
					// uniform instead.
					if(scaleHandle != -1)
						GLES20.glUniform2f(scaleHandle, viewportHeight, viewportHeight);
					if(aspectHandle != -1)
						GLES20.glUniform2f(aspectHandle, getAspect(), 1.0F);
					if(viewportOffsetHandle != -1)
						GLES20.glUniform2f(viewportOffsetHandle, viewportX, 0.0F);
				}
				// The uniform takes fovAnimator.advance(), so it keeps changing on every draw
				// while an animation runs.
				if(fovHandle != -1 && ((dirtyFlags & 4) != 0 || fovAnimator.isAnimating()))
					GLES20.glUniform1f(fovHandle, fovAnimator.advance());
				// Texture unit 0, the unit that bindVideoTexture activates.
				if((dirtyFlags & 8) != 0)
					GLES20.glUniform1i(samplerHandle, 0);
				if((dirtyFlags & DIRTY_STEREO) != 0)
					updateStereoUniforms(rightEye);
				dirtyFlags = 0;
			}
			// Shader-specific uniforms are sent for every eye; activeShader is non-null here
			// because onDrawEye has already used it.
			activeShader.updateUniforms(this, rightEye);
		}
	}

	private float clampRoll(float roll) {
		return activeShader != null && activeShader.getRollOffset(this) != null ? clamp(roll, -activeShader.getRollOffset(this).floatValue(), activeShader.getRollOffset(this).floatValue()) : roll;
	}

	private boolean isHmdMode() {
		return displayMode == KolorEyesVideoSurfaceView.VideoDisplayMode.MODE_HMD;
	}

	/**
	 * Transposes headMatrix into scratch space, overwrites its 3x3 block with a rotation built
	 * from getYaw, getPitch and getRoll, and transposes back into mvpMatrix. Only the non-rotation
	 * elements of headMatrix therefore reach mvpMatrix unchanged; with all three angles 0, the
	 * block is the identity.
	 */
	private void updateRotationMatrix() {
		synchronized(matrixLock) {
			Matrix.transposeM(rotationMatrix, 0, headMatrix, 0);
			float yaw = getYaw();
			float pitch = getPitch();
			float cosY = (float)Math.cos(yaw);
			float sinY = (float)Math.sin(yaw);
			float cosP = (float)Math.cos(pitch);
			float sinP = (float)Math.sin(pitch);
			if((inputFlags & 4) != 0);
			float roll = getRoll();
			float cosR = (float)Math.cos(roll);
			float sinR = (float)Math.sin(roll);
			rotationMatrix[0] = cosR * cosY - sinR * sinP * sinY;
			rotationMatrix[1] = sinR * cosY + cosR * sinP * sinY;
			rotationMatrix[2] = -cosP * sinY;
			rotationMatrix[4] = -sinR * cosP;
			rotationMatrix[5] = cosR * cosP;
			rotationMatrix[6] = sinP;
			rotationMatrix[8] = cosR * sinY + sinR * sinP * cosY;
			rotationMatrix[9] = sinY * sinR - sinP * cosR * cosY;
			rotationMatrix[10] = cosY * cosP;
			Matrix.transposeM(mvpMatrix, 0, rotationMatrix, 0);
		}
		markDirty(1);
	}

	/**
	 * Called under bitmapLock. A bitmap is uploaded only while bitmapDirty is set and is recycled
	 * right after, so each copy reaches the GPU once; the video path needs no upload because
	 * updateTexImage fills the external texture.
	 */
	private void bindVideoTexture() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		if(hasBitmap) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2d);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			if(bitmapDirty) {
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pendingBitmap, 0);
				pendingBitmap.recycle();
				pendingBitmap = null;
				bitmapDirty = false;
			}
		} else {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureExternal);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
	}

	/**
	 * Does work only when a projection change is pending or the bitmap state changed, since the
	 * program variant depends on hasBitmap.
	 */
	private void prepareShader() {
		if(!bitmapDirty && activeProjection == requestedProjection) return;
		// With a bitmap, bitmapDirty stays set for bindVideoTexture to upload; without one nothing
		// is uploaded, so the flag is cleared here.
		if(!hasBitmap) bitmapDirty = false;
		ShaderProgram shader = shaderLoader.getShader(requestedProjection);
		// With no shader for the request nothing changes, and the next eye retries.
		if(shader == null) return;
		activeProjection = requestedProjection;
		// Cleared first so that getYaw, getPitch and getRoll return an orientation free of the old
		// shader's offsets and limits.
		activeShader = null;
		shader.setOrientation(getYaw(), getPitch(), getRoll());
		activeShader = shader;
		bindShaderLocations(shader);
		updateRotationMatrix();
		minFov = shader.getMinFov(this);
		maxFov = shader.getMaxFov(this);
		// Re-clamps the current field of view to the new shader's limits.
		setFov(fovAnimator.advance());
		// -1 sets every bit, so the new program receives all uniforms.
		markDirty(-1);
	}

	/**
	 * Clamps to [minFov, maxFov], starts an animated change only when the value differs, and
	 * returns the animator's current value rather than the target; with limits 20 to 170, a
	 * request of 200 aims at 170.
	 */
	public float setFov(float fov) {
		fov = clamp(fov, minFov, maxFov);
		if(fov != fovAnimator.advance())
			setFovInternal(fov, false);
		return fovAnimator.advance();
	}

	/**
	 * Roll comes from headMatrix elements 4 and 5; unless absoluteRoll is set, the shader's roll
	 * (orientation element 2) is added before clamping.
	 */
	public float getRoll(boolean absoluteRoll) {
		synchronized(matrixLock) {
			float roll = (float)Math.atan2(-headMatrix[4], headMatrix[5]);
			if(!absoluteRoll) {
				float videoRoll[] = activeShader != null ? activeShader.getOrientation() : null;
				if(videoRoll != null) roll += videoRoll[2];
			}
			return clampRoll(roll);
		}
	}

	public void requestRedraw() {
		needsRedraw = true;
	}

	/**
	 * Turning touch control on drops any earlier pitch offset.
	 */
	public void setInputFlags(int flag) {
		if((flag & KolorEyesVideoSurfaceView.CAMERA_CONTROL_TOUCH) != 0) pitchOffset = 0.0f;
		inputFlags = flag;
	}

	public void setBitmap(Bitmap bmp) {
		synchronized(bitmapLock) {
			hasBitmap = bmp != null;
			bitmapDirty = true;
			// Copied as a mutable bitmap so the caller may recycle its own. Null switches back to
			// video, and bitmapDirty is set either way so the next draw rebinds the program.
			if(hasBitmap) pendingBitmap = bmp.copy(bmp.getConfig(), true);
		}
	}

	/**
	 * Drops the bitmap, pending or shown, and the waiting video frame, so each eye is cleared to
	 * black until a new frame or bitmap arrives.
	 */
	public void clean() {
		synchronized(bitmapLock) {
			if(pendingBitmap != null) pendingBitmap.recycle();
			pendingBitmap = null;
			hasBitmap = false;
			bitmapDirty = true;
		}
		synchronized(this) {
			frameAvailable = false;
			needsRedraw = true;
		}
	}

	/**
	 * Only records the request; prepareShader applies it at the next draw, and getProjection
	 * returns the request even before then.
	 */
	public boolean setProjection(KolorEyesVideoSurfaceView.Projection proj) {
		if(proj != null) {
			requestedProjection = proj;
			return true;
		}
		return false;
	}

	public boolean setDisplayMode(KolorEyesVideoSurfaceView.VideoDisplayMode mode) {
		displayMode = mode;
		boolean hmdMode = isHmdMode();
		view.setVRModeEnabled(hmdMode);
		view.setSettingsButtonEnabled(false);
		// Entering HMD mode drops the touch pitch; with a gyroscope, getPitch ignores it there
		// anyway.
		if(hmdMode) pitchOffset = 0.0f;
		markDirty(DIRTY_STEREO);
		return true;
	}

	public boolean setStereoMode(KolorEyesVideoSurfaceView.VideoStereoMode mode) {
		stereoMode = mode;
		markDirty(DIRTY_STEREO);
		return true;
	}

	public KolorEyesVideoSurfaceView.Projection getProjection() {
		return requestedProjection;
	}

	public KolorEyesVideoSurfaceView.VideoDisplayMode getDisplayMode() {
		return displayMode;
	}

	public float getFov() {
		return fovAnimator.advance();
	}

	public KolorEyesVideoSurfaceView.VideoStereoMode getStereoMode() {
		return stereoMode;
	}

	/**
	 * Head yaw from elements 2 and 10, plus the touch yawOffset and the shader's yaw, then
	 * clamped.
	 */
	public float getYaw() {
		synchronized(matrixLock) {
			float videoYaw[] = activeShader != null ? activeShader.getOrientation() : null;
			float headY = (float)Math.atan2(-headMatrix[2], headMatrix[10]) + yawOffset;
			return clampYaw(videoYaw != null ? headY + videoYaw[0] : headY);
		}
	}

	public float getPitch() {
		synchronized(matrixLock) {
			float videoPitch[] = activeShader != null ? activeShader.getOrientation() : null;
			float headP = (float)Math.asin(headMatrix[6]);
			// Touch pitch counts unless HMD mode has a gyroscope to supply it; a headMatrix[6] of
			// 0.5 gives asin 0.5, about 0.524 rad.
			if(!isHmdMode() || !hasGyroscope) headP += pitchOffset;
			return clampPitch(videoPitch != null ? headP + videoPitch[1] : headP);
		}
	}

	public float getRoll() {
		return getRoll(false);
	}

	public float getAspect() {
		// A zero height, as before the first eye, gives 1 instead of dividing by zero; 1920 by
		// 1080 gives about 1.78.
		return viewportHeight != 0 ? (float)viewportWidth / (float)viewportHeight : 1.0F;
	}

	@Override
	public void onDrawEye(Eye eye) {
		ShaderProgram.clearGlErrors();
		synchronized(this) {
			// A new video frame is latched into the external texture here. needsRedraw then
			// clears, so later eyes without a new frame redraw the last one.
			if(frameAvailable) {
				surfaceTexture.updateTexImage();
				frameAvailable = false;
				needsRedraw = false;
			} else if(needsRedraw && !hasBitmap) {
				GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				return;
			}
		}
		// For stereo eyes, except with LITTLE_PLANET, the field of view follows the eye's top plus
		// bottom angle, so 40 and 40 give 80, clamped by setFov.
		if(eye.getType() != Eye.Type.MONOCULAR && activeProjection != KolorEyesVideoSurfaceView.Projection.LITTLE_PLANET && fovAnimator.advance() != eye.getFov().getTop() + eye.getFov().getBottom())
			setFov(eye.getFov().getTop() + eye.getFov().getBottom());
		// A changed viewport sets bit 2 so that scale, aspect and viewport offset are re-sent.
		if(eye.getViewport().width != viewportWidth || eye.getViewport().height != viewportHeight || eye.getViewport().x != viewportX) {
			viewportWidth = eye.getViewport().width;
			viewportHeight = eye.getViewport().height;
			viewportX = eye.getViewport().x;
			markDirty(2);
		}
		synchronized(bitmapLock) {
			// The shader goes first: it sees a pending bitmap switch before the upload clears it.
			prepareShader();
			bindVideoTexture();
			GLES20.glUseProgram(activeShader.getProgram(hasBitmap));
			ShaderProgram.checkGlError("KolorEyesVideoRenderer", "glUseProgram");
		}
		// Runs outside bitmapLock; by now the program and texture are bound.
		renderEye(eye);
	}

	@Override
	public void onFinishFrame(Viewport viewport) {
	}
	/**
	 * Synchronized so that the flag pairs with the check-and-clear in onDrawEye, which may run on
	 * another thread.
	 */
	@Override
	public synchronized void onFrameAvailable(SurfaceTexture surfTex) {
		frameAvailable = true;
	}
	@Override
	public void onNewFrame(HeadTransform headTransform) {

	}

	@Override
	public void onRendererShutdown() {

	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onSurfaceCreated(EGLConfig config) {
		// textures[0] becomes the external texture behind the SurfaceTexture, and textures[1] the
		// 2D texture for bitmaps.
		int textures[] = new int[2];
		GLES20.glGenTextures(2, textures, 0);
		textureExternal = textures[0];
		texture2d = textures[1];
		surfaceTexture = new SurfaceTexture(textureExternal);
		surfaceTexture.setOnFrameAvailableListener(this);
		// The callback receives the SurfaceTexture so that a producer can feed video into it; its
		// frames then arrive through onFrameAvailable.
		surfaceTextureCallback.onSurfaceTextureCreated(surfaceTexture);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if((inputFlags & KolorEyesVideoSurfaceView.CAMERA_CONTROL_TOUCH) != 0) {
			float x;
			float y;
			synchronized(matrixLock) {
				x = getRoll(true);
			}
			// From here, x and y hold the sine and cosine of the absolute roll.
			y = (float)Math.cos(x);
			x = (float)Math.sin(x);
			// Positions as fractions of the view size.
			float outX = event.getX() / (float)v.getWidth();
			float outY = event.getY() / (float)v.getHeight();
			// rotate the touch position by the current roll
			float rotatedX = outX * y - outY * x;
			// At a roll of 90 degrees, (0.5, 0.2) becomes (-0.2, 0.5).
			outY = x * outX + y * outY;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchTracker.start(rotatedX, outY);
				break;

			case MotionEvent.ACTION_MOVE:
				// update returns false after a pinch has stopped the tracker, so the offsets stay
				// put until the next ACTION_DOWN. Dragging right lowers yaw because the velocity
				// is subtracted.
				if(touchTracker.update(rotatedX, outY)) {
					synchronized(matrixLock) {
						yawOffset = clampYaw(yawOffset - touchTracker.getVelocityX() * TOUCH_SENSITIVITY);
						pitchOffset = clampPitch(pitchOffset - touchTracker.getVelocityY() * TOUCH_SENSITIVITY);
					}
					updateRotationMatrix();
				}
				break;
			}
		}
		// Pinch zoom is off in HMD mode, where onDrawEye sets the field of view from the eye.
		if(!isHmdMode() && (inputFlags & KolorEyesVideoSurfaceView.CAMERA_CONTROL_PINCH) != 0) scaleDetector.onTouchEvent(event);
		// Consuming every event keeps the move events coming to this listener and to the detector.
		return true;
	}

	private final SessionTimer sessionTimer;
	/**
	 * Optional uniforms that a shader may list in getUniforms; bindShaderLocations looks up only
	 * the ones listed.
	 */
	public static enum UniformFlag {MVP, YAW, PITCH, FOV}
}

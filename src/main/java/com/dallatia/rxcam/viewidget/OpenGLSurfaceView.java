package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.dallatia.rxcam.network.SCDevice;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows one device channel's video. The SDK draws the channel's latest picture into the GL
 * context (SCDevice.render); a frame is drawn only when DrawFrame asks for one.
 */
public class OpenGLSurfaceView extends GLSurfaceView {

	private volatile int mDvrId = -1;
	private volatile int mChannel = -1;
	/**
	 * While set, frames clear the view instead of drawing the channel.
	 */
	private volatile boolean isClear = true;

	public OpenGLSurfaceView(Context context) {
		this(context, null);
	}

	public OpenGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(new VideoRenderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setRenderDevice(int dvrId, int channel) {
		mDvrId = dvrId;
		mChannel = channel;
	}

	public void setClearFlag(boolean clear) {
		isClear = clear;
	}

	public void DrawFrame() {
		requestRender();
	}

	class VideoRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			SCDevice.getInstance().opengl2Init();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (isClear || mDvrId == -1) {
				GLES20.glClearColor(0f, 0f, 0f, 1f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			} else {
				SCDevice.getInstance().render(mDvrId, mChannel);
			}
		}
	}
}

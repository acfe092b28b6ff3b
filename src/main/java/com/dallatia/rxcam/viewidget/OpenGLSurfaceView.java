package com.dallatia.rxcam.viewidget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Shows one device channel's video.
 */
public class OpenGLSurfaceView extends GLSurfaceView {

	public OpenGLSurfaceView(Context context) {
		super(context);
	}

	public OpenGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRenderDevice(int dvrId, int channel) {
	}

	public void setClearFlag(boolean clear) {
	}

	public void DrawFrame() {
	}
}

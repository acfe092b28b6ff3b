/*
 * Stand-in for the device's GL rendering thread and surface behind android.opengl.GLSurfaceView
 * (a Robolectric shadow, registered in src/test/resources/robolectric.properties, in place of
 * Robolectric's own one): there is no GL here, so no GL thread is started; a render request runs
 * the view's renderer at once (its onDrawFrame), unless the view is paused.
 */
package com.dallatia.rxcam.stub;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurface extends ShadowSurfaceView {

    private GLSurfaceView.Renderer renderer;
    private boolean paused;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
        if (renderer != null && !paused) {
            renderer.onDrawFrame(null);
        }
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
    }
}

/*
 * A FrameLayout that holds at most one GLSurfaceView. setRender builds a new one with an OpenGL ES
 * 2 context, filling the container. Pause and resume pass through to it and do nothing before
 * setRender has run.
 */
package com.dorviria.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the GLSurfaceView that a RenderController renders into.
 */
public class RenderViewContainer extends FrameLayout {
    private GLSurfaceView mGLSurfaceView;

    public RenderViewContainer(Context context) {
        this(context, null);
    }

    public RenderViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the surface view with a new one that renders with this renderer.
     */
    public void setRender(GLSurfaceView.Renderer renderer) {
        // Removing first keeps only one surface view in the container when the renderer is
        // replaced.
        removeAllViews();
        mGLSurfaceView = new GLSurfaceView(getContext());
        // This must come before setRenderer, since GLSurfaceView rejects the client version once a
        // renderer is set.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(renderer);
        addView(mGLSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onPause() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onPause();
        }
    }

    public void onResume() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.onResume();
        }
    }
}

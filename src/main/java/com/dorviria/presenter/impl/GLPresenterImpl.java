/*
 * Owns at most one GLThread for a GLTextureView and drives it from the TextureView's
 * SurfaceTexture callbacks. Runnables queued before the thread exists wait in cacheEvents until
 * createGLThread has started the thread and sent it the first surface and size. The renderer and
 * context factory set earlier are applied when the thread is built. Destroying the surface or
 * detaching from the window stops the thread and clears mGLThread, so the next available surface
 * builds a fresh thread. The view is held weakly, so the presenter does not keep it reachable.
 */
package com.dorviria.presenter.impl;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.dorviria.gl.GLThread;
import com.dorviria.presenter.IGLPresenter;
import com.dorviria.widget.GLTextureView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GLPresenterImpl implements IGLPresenter {

    private WeakReference<GLTextureView> mView;
    private GLThread.EGLContextFactory mContextFactory;
    private GLThread mGLThread;
    private List<Runnable> cacheEvents = new ArrayList<>();
    private GLTextureView.IGLRender renderer;

    public GLPresenterImpl(GLTextureView view) {
        this.mView = new WeakReference<>(view);
    }

    @Override
    public void init() {
    }


    @Override
    public void queueEvent(Runnable r) {
        if (mGLThread != null) {
            mGLThread.queueEvent(r);
        } else {
            // Also reached after onSurfaceTextureDestroyed, since mGLThread is null then; such
            // events wait for the next thread.
            cacheEvents.add(r);
        }
    }

    @Override
    public void requestRender() {
        // Without a thread the request is dropped rather than cached like events.
        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }

    @Override
    public void requestRenderAndWait() {
        if (mGLThread != null) {
            mGLThread.requestRenderAndWait();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
            // The exited thread is dropped, so the next surface gets a new one.
            mGLThread = null;
        }
    }

    @Override
    public void setGLRender(GLTextureView.IGLRender render) {
        renderer = render;
        // A running thread gets the renderer at once; otherwise it is stored and handed to the
        // builder in createGLThread.
        if (mGLThread != null) {
            mGLThread.setRenderer(render);
        }
    }

    @Override
    public void setGLContextFactory(GLThread.EGLContextFactory factory) {
        // Only read when a thread is built, so a factory set later affects the next thread, not
        // the current one.
        this.mContextFactory = factory;
    }

    @Override
    public GLThread createGLThread(SurfaceTexture surface) {
        // One thread at a time: later calls return it even when given a different surface.
        if (mGLThread != null) {
            return mGLThread;
        }

        GLThread.Builder builder = new GLThread.Builder();
        mGLThread = builder.setRenderMode(getRenderMode())
                .setSurface(surface)
                .setRenderer(renderer)
                .setEglContextFactory(mContextFactory)
                .setEGLConfigChooser(true)
                .setEGLConfigChooser(new GLThread.SimpleEGLConfigChooser(true, 2))
                .createGLThread();

        mGLThread.start();

        // If the weakly held view is gone, no surfaceCreated, initial size or first render is sent
        // from here.
        GLTextureView view = getView();
        if (view != null) {
            updateSurface(view.getWidth(), view.getHeight());
        }

        // Cached events are queued only after the first surface and render requests, and only to
        // this thread.
        for (Runnable r : cacheEvents) {
            mGLThread.queueEvent(r);
        }
        cacheEvents.clear();
        return mGLThread;
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Availability with no thread creates one; otherwise the existing thread gets the new
        // surface and size.
        if (mGLThread == null) {
            // The new thread is sized from the view's current width and height, not from the width
            // and height passed here.
            createGLThread(surface);
        } else {
            mGLThread.setSurface(surface);
            updateSurface(width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Builds a thread if none exists yet, then applies the new size and requests a render,
        // waiting on it.
        GLThread glThread = createGLThread(surface);
        glThread.onWindowResize(width, height);
        glThread.requestRenderAndWait();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mGLThread != null) {
            // The thread is told the surface is gone before it is asked to exit, and this call
            // waits for that exit.
            mGLThread.surfaceDestroyed();
            mGLThread.requestExitAndWait();
            mGLThread = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    /**
     * Sequence sent whenever a thread gets a surface: mark it created, set the size, then render
     * and wait. Does nothing without a thread.
     */
    private void updateSurface(int width, int height) {
        if (mGLThread != null) {
            mGLThread.surfaceCreated();
            mGLThread.onWindowResize(width, height);
            mGLThread.requestRenderAndWait();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mGLThread != null) {
            mGLThread.requestExitAndWait();
        }
    }

    /**
     * Render mode handed to the builder; being package-private and non-final, a subclass in this
     * package can override it.
     */
    int getRenderMode() {
        return 0;
    }

    GLTextureView getView() {
        return mView == null ? null : mView.get();
    }

    Context getContext() {
        GLTextureView view = getView();
        if (view == null) {
            return null;
        }

        return view.getContext();
    }
}

/*
 * Contract between a GLTextureView and the object that owns its GLThread. It forwards the
 * TextureView's SurfaceTexture callbacks, queues events and render requests, and holds the
 * renderer and EGL context factory used to build that thread.
 */
package com.dorviria.presenter;

import android.graphics.SurfaceTexture;

import com.dorviria.KeepInterface;
import com.dorviria.gl.GLThread;
import com.dorviria.widget.GLTextureView;

@KeepInterface
public interface IGLPresenter {

    void init();

    void queueEvent(Runnable r);

    void requestRender();

    void requestRenderAndWait();

    void onDetachedFromWindow();

    void setGLRender(GLTextureView.IGLRender render);

    void setGLContextFactory(GLThread.EGLContextFactory factory);

    GLThread createGLThread(SurfaceTexture surface);

    void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

    void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height);

    boolean onSurfaceTextureDestroyed(SurfaceTexture surface);

    void onSurfaceTextureUpdated(SurfaceTexture surface);
}

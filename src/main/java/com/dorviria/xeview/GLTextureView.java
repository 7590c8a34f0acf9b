/*
 * All shared state (the event queue, the pause flag and the thread's size, render and exit flags)
 * is guarded by mLock. Callers change it and notify; the GL thread waits on it. The thread starts
 * only if a renderer was set before the texture became available, and it reads the config sizes,
 * client version and context factory when it starts, so those setters must come first. Each loop
 * turn runs one queued event or, with none queued, draws one frame, so events always go ahead of
 * frames.
 */
package com.dorviria.xeview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView with GLSurfaceView's calls. Once its surface texture is available, its own GL
 * thread sets up EGL14 on it with the chosen settings, runs queued events and renders when asked;
 * it ends when the surface texture is destroyed. The renderer's gl and config arguments are null:
 * the thread drives EGL14, not EGL10.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        /**
         * Called on the GL thread before its EGL context goes away.
         */
        void onDestroyed();
    }

    public interface EGLContextFactory {
        EGLContext createContext(EGLDisplay display, android.opengl.EGLConfig config);

        void destroyContext(EGLDisplay display, EGLContext context);
    }

    /**
     * Also the monitor the GL thread waits on; every change that should wake it ends with
     * notifyAll.
     */
    private final Object mLock = new Object();
    private final Queue<Runnable> mEventQueue = new ArrayDeque<>();
    private int mEGLContextClientVersion = 2;
    /**
     * Ordered red, green, blue, alpha, depth, stencil, as in setEGLConfigChooser; the default is
     * 8-bit RGB with a 16-bit depth buffer and no alpha or stencil.
     */
    private int[] mConfigSizes = {8, 8, 8, 0, 16, 0};
    private EGLContextFactory mEGLContextFactory;
    private Renderer mRenderer;
    private GLThread mGLThread;
    private boolean mPaused;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        mEGLContextClientVersion = version;
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        mConfigSizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    public void setEGLContextFactory(EGLContextFactory factory) {
        mEGLContextFactory = factory;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void requestRender() {
        synchronized (mLock) {
            if (mGLThread != null) {
                // Frames are drawn only on request, and the flag is cleared when a frame is taken,
                // so several requests before the thread wakes give a single frame. Before the
                // thread exists, the request is dropped.
                mGLThread.mRenderRequested = true;
                mLock.notifyAll();
            }
        }
    }

    /**
     * Runs on the GL thread; events queued before it starts wait for it.
     */
    public void queueEvent(Runnable runnable) {
        synchronized (mLock) {
            mEventQueue.add(runnable);
            // Waking the thread here is what lets events run while paused, since its wait ends
            // whenever the queue is not empty.
            mLock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (mLock) {
            mPaused = false;
            // The notify makes a waiting thread look again, so a render request or size change
            // that arrived during the pause is drawn now.
            mLock.notifyAll();
        }
    }

    /**
     * Frames stop until onResume; queued events still run.
     */
    public void onPause() {
        synchronized (mLock) {
            // No notify is needed: pausing only makes the thread wait longer, and it checks the
            // flag before each frame.
            mPaused = true;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            // Without a renderer nothing starts, and setting one later does not start a thread
            // until the texture becomes available again; the null check keeps a second thread from
            // starting.
            if (mRenderer != null && mGLThread == null) {
                mGLThread = new GLThread(surface, width, height);
                mGLThread.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (mLock) {
            if (mGLThread != null) {
                mGLThread.mWidth = width;
                mGLThread.mHeight = height;
                // A size change wakes the thread even with no render request; the next frame turn
                // calls onSurfaceChanged and then draws.
                mGLThread.mSizeChanged = true;
                mLock.notifyAll();
            }
        }
    }

    /**
     * Ends the GL thread and waits for it, so the renderer is done before the texture goes.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread;
        synchronized (mLock) {
            thread = mGLThread;
            // Cleared under the lock, so render requests and size changes after this point are
            // ignored.
            mGLThread = null;
            if (thread != null) {
                thread.mExit = true;
                mLock.notifyAll();
            }
        }
        // Joining from the GL thread itself would never return, so that case skips the wait.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and true is returned without waiting for the
                // thread to finish.
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mSurfaceTexture;
        private int mWidth;
        private int mHeight;
        /**
         * Both flags start true, so the first frame turn passes the initial size to
         * onSurfaceChanged and draws a frame.
         */
        private boolean mSizeChanged = true;
        private boolean mRenderRequested = true;
        private boolean mExit;
        private EGLDisplay mDisplay;
        private EGLContext mContext;
        private EGLSurface mSurface;

        GLThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView");
            mSurfaceTexture = surfaceTexture;
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void run() {
            createEgl();
            mRenderer.onSurfaceCreated(null, null);
            while (true) {
                Runnable event;
                boolean sizeChanged;
                int width;
                int height;
                synchronized (mLock) {
                    // The thread sleeps while it has no exit, no event, and either is paused or
                    // has nothing to draw. For example, while paused, a queued event wakes it, but
                    // a render request alone does not.
                    while (!mExit && mEventQueue.isEmpty() && (mPaused || !(mRenderRequested || mSizeChanged))) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is taken as a request to exit.
                            mExit = true;
                        }
                    }
                    if (mExit) {
                        // Exit is checked before the queue, so events still queued at exit are
                        // dropped.
                        break;
                    }
                    event = mEventQueue.poll();
                    // The flags are cleared only when a frame is taken. A size change or request
                    // that arrives while an event runs is kept for the next frame turn, and the
                    // size is copied under the lock so the frame uses one consistent pair.
                    sizeChanged = event == null && mSizeChanged;
                    if (event == null) {
                        mSizeChanged = false;
                        mRenderRequested = false;
                    }
                    width = mWidth;
                    height = mHeight;
                }
                if (event != null) {
                    // Events run outside the lock, so other threads can queue events or request
                    // frames while one runs.
                    event.run();
                    continue;
                }
                if (sizeChanged) {
                    mRenderer.onSurfaceChanged(null, width, height);
                }
                mRenderer.onDrawFrame(null);
                EGL14.eglSwapBuffers(mDisplay, mSurface);
            }
            // onDestroyed runs while the context is still current, before destroyEgl tears it
            // down.
            mRenderer.onDestroyed();
            destroyEgl();
        }

        private void createEgl() {
            mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The major version goes to index 0 and the minor version to index 1 of the same
            // array.
            EGL14.eglInitialize(mDisplay, version, 0, version, 1);
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, mConfigSizes[0],
                    EGL14.EGL_GREEN_SIZE, mConfigSizes[1],
                    EGL14.EGL_BLUE_SIZE, mConfigSizes[2],
                    EGL14.EGL_ALPHA_SIZE, mConfigSizes[3],
                    EGL14.EGL_DEPTH_SIZE, mConfigSizes[4],
                    EGL14.EGL_STENCIL_SIZE, mConfigSizes[5],
                    EGL14.EGL_RENDERABLE_TYPE,
                    mEGLContextClientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] count = new int[1];
            // Only one config is requested, and the first match is used for both the context and
            // the surface.
            EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0);
            if (mEGLContextFactory != null) {
                // A factory takes over context creation and is also the one asked to destroy the
                // context in destroyEgl.
                mContext = mEGLContextFactory.createContext(mDisplay, configs[0]);
            } else {
                int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion, EGL14.EGL_NONE};
                mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            }
            mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], mSurfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            // Binding to this thread means every renderer callback after this runs with the
            // context current.
            EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
        }

        private void destroyEgl() {
            // Unbinding first lets the surface and context be freed now, since EGL defers
            // destroying objects that are still current.
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mDisplay, mSurface);
            if (mEGLContextFactory != null) {
                mEGLContextFactory.destroyContext(mDisplay, mContext);
            } else {
                EGL14.eglDestroyContext(mDisplay, mContext);
            }
            EGL14.eglTerminate(mDisplay);
        }
    }
}

/*
 * Wraps EGL14 for one context and one surface. Each create method sets up the default display,
 * picks an RGBA8888 config with a 16-bit depth buffer for OpenGL ES 2, makes a context sharing the
 * one it is given, and then makes the surface on that config. makeCurrent binds both to the
 * calling thread before drawing, swapBuffer hands the drawn frame to the surface, and releaseEgl
 * tears everything down and resets the fields so a create method can run again.
 */
package com.dorviria.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * One EGL14 context with its surface: an offscreen pbuffer, a window on screen, or a MediaCodec
 * input surface. Each shares the context it is given.
 */
public class EGL14Wrapper {
    /** EGL_RECORDABLE_ANDROID, for surfaces that feed a video encoder. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Public so another wrapper can pass it as sharedContext and share textures with this one.
     */
    public EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    /**
     * A 1x1 pbuffer, for rendering offscreen.
     */
    public void createDummyScreenEgl(EGLContext sharedContext) {
        EGLConfig config = createContext(sharedContext, false);
        // The 1x1 pbuffer only gives the context a surface to be current on.
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, config,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
    }

    /**
     * A window surface on a Surface or SurfaceTexture.
     */
    public void createScreenEgl(EGLContext sharedContext, Object surface) {
        EGLConfig config = createContext(sharedContext, false);
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /**
     * A window surface on an encoder's input surface.
     */
    public void createMediaCodecEgl(EGLContext sharedContext, Surface surface) {
        EGLConfig config = createContext(sharedContext, true);
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    private EGLConfig createContext(EGLContext sharedContext, boolean recordable) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
        // When not recordable, EGL_NONE sits in a key slot and ends the list there, so the
        // trailing 1 and EGL_NONE are never read; when recordable, the pair asks for a config that
        // an encoder's input surface accepts.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one matching config and uses it; the count of matches goes into a
        // throwaway array.
        EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        return configs[0];
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
    }

    public void swapBuffer() {
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    public void releaseEgl() {
        // The context is unbound from this thread first, so destroying the surface and context
        // takes effect now rather than when they stop being current.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglTerminate(mEGLDisplay);
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}

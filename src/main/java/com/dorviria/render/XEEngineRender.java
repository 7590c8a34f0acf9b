/*
 * Adapts an XE3DEngine to the IXEInnerRender callbacks. The first onSurfaceChanged after
 * construction or after onDestroyed starts the engine with the root path from init and the render
 * size. Every onSurfaceChanged then resizes the engine and reports the view size to the
 * OnPreparedCallback. Each frame either renders or, when rendering is disabled, only ticks the
 * engine. onDestroyed notifies the before-end listener, ends the engine and resets the prepared
 * flag.
 */
package com.dorviria.render;

import android.content.Context;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.IXERenderViewController;
import com.dorviria.xeview.XERenderViewController;

public class XEEngineRender implements IXEInnerRender {

    /**
     * Set once the first onSurfaceChanged has started the engine; onDestroyed clears it, so the
     * next surface starts the engine again.
     */
    private boolean isPrepared;

    /**
     * When false, onDrawFrame advances the engine with loopTick instead of rendering.
     */
    private boolean isRenderEnable = true;

    private String mRootPath;

    private XE3DEngine mXE3DEngine;

    private XERenderViewController.OnPreparedCallback mXeSurfaceCallback;

    private IXERenderViewController.OnBeforeEngineEndListener mBeforeEngineEndListener;

    public XEEngineRender(XE3DEngine engine, XERenderViewController.OnPreparedCallback xeSurfaceCallback) {
        mXE3DEngine = engine;
        mXeSurfaceCallback = xeSurfaceCallback;
    }

    @Override
    public void setRenderEnable(boolean visible) {
        this.isRenderEnable = visible;
    }

    @Override
    public void init(Context context, String rootPath) {
        // Needed before the first onSurfaceChanged, which passes this path to setLibraryPath;
        // without init that value is null.
        mRootPath = rootPath;
    }



    @Override
    public void setBeforeEngineEndListener(IXERenderViewController.OnBeforeEngineEndListener beforeEngineEndListener) {
        this.mBeforeEngineEndListener = beforeEngineEndListener;
    }

    @Override
    public void setTickEnable(boolean enable) {
        mXE3DEngine.setTickEnable(enable);
    }

    /** render engine onSurfacePrepared*/
    @Override
    public void onSurfacePrepared() {

    }

    @Override
    public void onSurfaceChanged(int viewWidth, int viewHeight, int renderWidth, int renderHeight) {
        if (!isPrepared) {
            mXE3DEngine.setLibraryPath(mRootPath);
            // run engine ...
            mXE3DEngine.runEngine(renderWidth, renderHeight);
            // clear background
            mXE3DEngine.clearBackground();

            if (mXeSurfaceCallback != null) {
                // onPrepared fires once per engine start, after the engine runs and clears its
                // background and before the first resize.
                mXeSurfaceCallback.onPrepared();
            }
            isPrepared = true;
        }

        // engine resize window
        mXE3DEngine.resizeWindow(renderWidth, renderHeight);

        if (mXeSurfaceCallback != null) {
            // The callback receives the view size, while the engine receives the render size.
            mXeSurfaceCallback.onSurfaceChanged(viewWidth, viewHeight);
        }
    }

    /** engine draw frame */
    @Override
    public void onDrawFrame() {
        // render
        if (isRenderEnable) {
            mXE3DEngine.render();
        } else {
            mXE3DEngine.loopTick();
        }
    }

    @Override
    public void onDrawFrame(String sceneId) {
        // render
        if (isRenderEnable) {
            mXE3DEngine.render(sceneId);
        } else {
            mXE3DEngine.loopTick(sceneId);
        }
    }


    @Override
    public void onDestroyed() {
        if (mBeforeEngineEndListener != null) {
            // The listener is called while the engine is still running, before endEngine.
            mBeforeEngineEndListener.onBeforeEngineEnd();
        }
        mXE3DEngine.endEngine();
        isPrepared = false;
        if (mXeSurfaceCallback != null) {
            mXeSurfaceCallback.onDestroyed();
        }
    }

}

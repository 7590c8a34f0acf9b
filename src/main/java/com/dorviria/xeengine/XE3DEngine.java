/*
 * Gives the app one native director: every call goes through getDirector, which loads the native
 * library once per process and builds a director on first use or when the old one's pointer reads
 * 0. The context is held statically and passed to each new director. getInstance builds the shared
 * engine without one, so init must supply it before the first director is made. The tick flag is
 * kept here and passed with every render and loopTick call.
 */
package com.dorviria.xeengine;

import android.content.Context;

import com.dorviria.xeengine.lua.XELuaEngine;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XEWindow;

/**
 * Facade over one XEDirector. The director is made on first use and made again once it has ended,
 * so an ended engine can run again.
 */
public class XE3DEngine {
    private static final String LIBRARY_NAME = "xengine";
    /**
     * Read and written only inside loadLibrary, under the class lock.
     */
    private static boolean sLibraryLoaded;
    private static Context sContext;
    private static XE3DEngine sInstance;

    private final String mTag;
    private XEDirector mDirector;
    private boolean mTickEnable = true;

    public XE3DEngine(Context context, String tag) {
        init(context);
        mTag = tag;
    }

    /**
     * The engine shared by EngineRender and XEFace. Its context comes from init.
     */
    public static synchronized XE3DEngine getInstance() {
        if (sInstance == null) {
            sInstance = new XE3DEngine(null, "XE3DEngine");
        }
        return sInstance;
    }

    public static Context context() {
        return sContext;
    }

    public void init(Context context) {
        if (context != null) {
            // Keeping the application context avoids a static reference to an activity; a null
            // context leaves the stored one unchanged.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The native library is loaded once, before the first director.
     */
    private static synchronized void loadLibrary() {
        if (!sLibraryLoaded) {
            System.loadLibrary(LIBRARY_NAME);
            sLibraryLoaded = true;
        }
    }

    public synchronized XEDirector getDirector() {
        // A pointer of 0 marks a director whose native side is gone, so a fresh one replaces it;
        // the library is loaded before any director is built.
        if (mDirector == null || mDirector.getPointer() == 0) {
            loadLibrary();
            mDirector = new XEDirector(sContext, mTag);
        }
        return mDirector;
    }

    public void setLibraryPath(String libraryPath) {
        getDirector().setLibraryPath(libraryPath);
    }

    public boolean runEngine() {
        return getDirector().run();
    }

    public boolean runEngine(int width, int height) {
        return getDirector().run(width, height);
    }

    public synchronized boolean isRunning() {
        // Unlike the other calls, this never creates a director, so it reports false before first
        // use instead of starting one.
        return mDirector != null && mDirector.isRunning();
    }

    public void clearBackground() {
        getDirector().clearBackground();
    }

    public void resizeWindow(int width, int height) {
        getDirector().resizeWindow(width, height);
    }

    public void render() {
        // A null scene id is passed for the plain render; the overload below names a scene.
        getDirector().render(null, mTickEnable);
    }

    public void render(String sceneId) {
        getDirector().render(sceneId, mTickEnable);
    }

    public void loopTick() {
        getDirector().loopTick(null, mTickEnable);
    }

    public void loopTick(String sceneId) {
        getDirector().loopTick(sceneId, mTickEnable);
    }

    public synchronized void endEngine() {
        if (mDirector != null) {
            // The director stays referenced; the next getDirector call replaces it once its
            // pointer reads 0.
            mDirector.end();
        }
    }

    public void setTickEnable(boolean tickEnable) {
        mTickEnable = tickEnable;
    }

    public void loadSceneWithId(String scenePath, String sceneId) {
        getDirector().getSceneFilterManager().loadSceneWithId(scenePath, sceneId);
    }

    public void updateRelationLocation(float[] frame, String sceneId) {
        getDirector().getSceneFilterManager().updateRelationLocation(frame, sceneId);
    }

    public void tickTimeLineAndFrameSequence(float time, int frame, String sceneId) {
        getDirector().getSceneFilterManager().tickTimeLineAndFrameSequence(time, frame, sceneId);
    }

    public XEWindow getWindow() {
        return getDirector().getWindow();
    }

    public XELuaEngine getScriptEngine() {
        return getDirector().getScriptEngine();
    }

    public void queueEvent(Runnable runnable) {
        getDirector().queueEvent(runnable);
    }
}

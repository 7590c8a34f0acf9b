/*
 * Each native XEDirector call goes to the Director record that XEngineStandIn keeps for the
 * pointer: nativeCreateDirector registers a record and returns its handle, the part getters return
 * handles made with it, and the rest store or count what they get. Render and tick calls count
 * only while the record is running, which nativeRun sets and nativeEnd clears, and a scene id
 * counts only once that scene is loaded. An unknown pointer writes into a throwaway record.
 */
package com.dorviria.stubs.engine;

import android.content.res.AssetManager;

import com.dorviria.xeengine.audio.IXAudioPlayer;
import com.dorviria.xeengine.xnative.XEDirector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XEDirector's native methods (see XEngineStandIn).
 */
@Implements(value = XEDirector.class, isInAndroidSdk = false)
public class ShadowXEDirector {


    @Implementation
    protected long nativeCreateDirector() {
        return XEngineStandIn.create().handle;
    }

    @Implementation
    protected void nativeSetTag(long pointer, String tag) {
        XEngineStandIn.of(pointer).tag = tag;
    }

    @Implementation
    protected String nativeGetTag(long pointer) {
        return XEngineStandIn.of(pointer).tag;
    }

    @Implementation
    protected long nativeGetEventDispatcher(long pointer) {
        return XEngineStandIn.of(pointer).eventDispatcher;
    }

    @Implementation
    protected long nativeGetSceneFilterManager(long pointer) {
        return XEngineStandIn.of(pointer).sceneFilterManager;
    }

    @Implementation
    protected long nativeGetSystemEventDispatcher(long pointer) {
        return XEngineStandIn.of(pointer).systemEventDispatcher;
    }

    @Implementation
    protected long nativeGetLuaEngine(long pointer) {
        return XEngineStandIn.of(pointer).luaEngine;
    }

    @Implementation
    protected long nativeGetLogger(long pointer) {
        return XEngineStandIn.of(pointer).logger;
    }

    @Implementation
    protected long nativeGetWindow(long pointer) {
        return XEngineStandIn.of(pointer).window;
    }

    @Implementation
    protected long nativeGetXEARCore(long pointer) {
        return XEngineStandIn.of(pointer).arCore;
    }

    @Implementation
    protected boolean nativeRun(long pointer, AssetManager assets, String libraryPath, int width, int height) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.libraryPath = libraryPath;
        director.width = width;
        director.height = height;
        director.running = true;
        return true;
    }

    @Implementation
    protected boolean nativeIsRunning(long pointer) {
        return XEngineStandIn.of(pointer).running;
    }

    @Implementation
    protected void nativeEnd(long pointer) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.running = false;
        director.ended = true;
    }

    @Implementation
    protected void nativeSetLibraryPath(long pointer, String libraryPath) {
        XEngineStandIn.of(pointer).libraryPath = libraryPath;
    }

    @Implementation
    protected void nativeRender(long pointer) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.count(director.frames, "");
    }

    @Implementation
    protected void nativeRenderScene(long pointer, String sceneId) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.count(director.frames, sceneId);
    }

    @Implementation
    protected void nativeLoopTick(long pointer) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.count(director.ticks, "");
    }

    @Implementation
    protected void nativeLoopTickScene(long pointer, String sceneId) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.count(director.ticks, sceneId);
    }

    @Implementation
    protected void nativeResizeWindow(long pointer, int width, int height) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.width = width;
        director.height = height;
    }

    @Implementation
    protected void nativeAddSearchPath(long pointer, String searchPath) {
        XEngineStandIn.of(pointer).searchPaths.add(searchPath);
    }

    @Implementation
    protected void nativeRemoveSearchPath(long pointer, String searchPath) {
        XEngineStandIn.of(pointer).searchPaths.remove(searchPath);
    }

    @Implementation
    protected void nativeRemoveAllSearchPath(long pointer) {
        XEngineStandIn.of(pointer).searchPaths.clear();
    }

    @Implementation
    protected void nativeClearBackground(long pointer) {
        XEngineStandIn.of(pointer).backgroundClears++;
    }

    @Implementation
    protected void nativeEnableClearColor(long pointer, boolean clear) {
        XEngineStandIn.of(pointer).clearColor = clear;
    }

    @Implementation
    protected void nativeSendDataEvent(long pointer, String name, String content) {
        XEngineStandIn.of(pointer).events.add(new String[]{name, content});
    }

    @Implementation
    protected static String nativeGetVersion() {
        return XEngineStandIn.VERSION;
    }

    @Implementation
    protected static int nativeGetVersionNum() {
        return XEngineStandIn.VERSION_NUM;
    }

    @Implementation
    protected void nativePutInfoEx(long pointer, String infoEx) {
        XEngineStandIn.of(pointer).infoEx = infoEx;
    }

    @Implementation
    protected void nativeUpdateSafeArea(long pointer, float safeX, float safeY, float safeW, float safeH) {
        XEngineStandIn.of(pointer).safeArea = new float[]{safeX, safeY, safeW, safeH};
    }

    @Implementation
    protected void nativeSetUserAndioPlayer(long pointer, IXAudioPlayer player) {
        XEngineStandIn.of(pointer).audioPlayer = player;
    }
}

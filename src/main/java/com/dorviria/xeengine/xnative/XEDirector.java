/*
 * Wraps one native director handle and drives it from Java. The constructor creates the native
 * object, tags it and wraps each nonzero sub-object handle it reports, while the window and AR
 * core are fetched lazily. run needs a library path and marks its calling thread as the render
 * thread. render and loopTick then drain tasks queued from other threads before ticking native
 * code and firing a one-shot frame callback. end discards pending tasks, releases the wrappers and
 * zeroes the handle, after which the pointer guards skip the native calls.
 */
package com.dorviria.xeengine.xnative;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.XELogger;
import com.dorviria.xeengine.audio.IXAudioPlayer;
import com.dorviria.xeengine.event.DataEvent;
import com.dorviria.xeengine.event.XEvent;
import com.dorviria.xeengine.lua.XELuaEngine;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class XEDirector {
    /**
     * Priorities for queueEvent: SINGLE keeps only the latest SingleTaskRunnable per category,
     * NORMAL and LOW are FIFO queues, and LOW runs last and can be dropped when work backs up.
     */
    public static final int                       PRIORITY_SINGLE    = 0;
    public static final int                       PRIORITY_NORMAL    = 1;
    public static final int                       PRIORITY_LOW       = 2;
    public static final int                       GAME_THREAD_NOT_START = -1;
    /**
     * Id of the thread whose run succeeded. It stays -1 until then and again after end, and since
     * -1 matches no thread id, isRenderThread is false in both cases.
     */
    private      long                             gameThreadId       = GAME_THREAD_NOT_START;
    /**
     * Native director handle; 0 means creation returned nothing or end has run, and the guards on
     * it skip native calls in that state.
     */
    private      long                             mPointer;
    private      XESystemEventDispatcher mXESystemEventDispatcher;
    private      XEEventDispatcher       mXEEventDispatcher;
    private      XESceneFilterManager    mXESceneFilterManager;
    private      XEWindow                mXEWindow;
    private      XEARCore                mXEARCore;
    private      XELogger                logger;
    private      XELuaEngine             mLuaEngine;
    private      String                           libraryPath;
    /**
     * Concurrent queues, so any thread can add tasks while the render thread drains them in
     * runQueueEvent.
     */
    private      Queue<Runnable>                  mEventQueue        = new ConcurrentLinkedQueue<>();
    private      Queue<Runnable>                  mLowEventQueue     = new ConcurrentLinkedQueue<>();
    /**
     * Pending single-priority tasks keyed by category. A second task with the same category put
     * before the next drain replaces the first, so only the latest one runs.
     */
    private Map<String, SingleTaskRunnable> singleTaskRunnableMap = new ConcurrentHashMap<>();

    /**
     * One-shot: fired after the next render or loopTick that gets past its running check, then
     * cleared.
     */
    private OnThisFrameRenderedCallback mThisFrameRenderedCallback;

    public XEDirector(String tag) {
        this(null, tag);
    }

    public XEDirector(Context context, String tag) {
        // The native director is created first because setTag and init both use mPointer; if it is
        // 0, setTag does nothing.
        mPointer = nativeCreateDirector();
        setTag(tag);
        init();
    }

    public long getPointer() {
        return mPointer;
    }

    /**
     * Wraps each native sub-object only when its handle is nonzero, so any of these getters can
     * return null. These wrappers are made eagerly, unlike the window and AR core.
     */
    private void init() {
        long pointer = nativeGetEventDispatcher(mPointer);
        if (pointer != 0) {
            mXEEventDispatcher = new XEEventDispatcher(this, pointer);
        }

        pointer = nativeGetSceneFilterManager(mPointer);
        if (pointer != 0) {
            mXESceneFilterManager = new XESceneFilterManager(this, pointer);
        }

        pointer = nativeGetSystemEventDispatcher(mPointer);
        if (pointer != 0) {
            mXESystemEventDispatcher = new XESystemEventDispatcher(pointer);
        }

        pointer = nativeGetLuaEngine(mPointer);
        if (pointer != 0) {
            mLuaEngine = new XELuaEngine(this, pointer);
        }

        pointer = nativeGetLogger(mPointer);
        if (pointer != 0) {
            logger = new XELogger(pointer);
        }
    }

    /**
     * Null or empty paths are ignored, as in removeSearchPath.
     */
    public void addSearchPath(String searchPath) {
        if (mPointer != 0 && !TextUtils.isEmpty(searchPath)) {
            nativeAddSearchPath(mPointer, searchPath);
        }
    }

    public void removeSearchPath(String searchPath) {
        if (mPointer != 0 && !TextUtils.isEmpty(searchPath)) {
            nativeRemoveSearchPath(mPointer, searchPath);
        }
    }

    public void removeAllSearchPath() {
        if (mPointer != 0) {
            nativeRemoveAllSearchPath(mPointer);
        }
    }

    public XELogger getLogger() {
        return logger;
    }

    public XESystemEventDispatcher getSystemEventDispatcher() {
        return mXESystemEventDispatcher;
    }

    public XEEventDispatcher getXEEventDispatcher() {
        return mXEEventDispatcher;
    }

    public XESceneFilterManager getSceneFilterManager() {
        return mXESceneFilterManager;
    }

    /**
     * Lazily wrapped and cached. While the native side returns 0 nothing is cached, so the next
     * call asks again.
     */
    public XEWindow getWindow() {
        if (mXEWindow == null && mPointer != 0) {
            long pointer = nativeGetWindow(mPointer);
            if (pointer != 0) {
                mXEWindow = new XEWindow(this, pointer);
            }
        }
        return mXEWindow;
    }

    /**
     * Same lazy caching as getWindow, giving one XEARCore per director once a nonzero handle comes
     * back.
     */
    public XEARCore getARCore() {
        if (mXEARCore == null && mPointer != 0) {
            long pointer = nativeGetXEARCore(mPointer);
            if (pointer != 0) {
                mXEARCore = new XEARCore(this, pointer);
            }
        }
        return mXEARCore;
    }

    /**
     * 获取引擎版本
     */
    public static String getVersion() {
        // Static, so it needs no director instance or handle.
        return nativeGetVersion();
    }

    public static int getVersionNum() {
        return nativeGetVersionNum();
    }


    /**
     * The path is always kept for the next run; it is also pushed to native code at once, but only
     * when the director is already running.
     */
    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
        if (isRunning()) {
            nativeSetLibraryPath(mPointer, libraryPath);
        }
    }

    public boolean isRunning() {
        if (mPointer != 0) {
            return nativeIsRunning(mPointer);
        }
        return false;
    }

    /**
     * 初始化Director 同 run(1, 1);
     */
    public boolean run() {
        return run(1, 1);
    }

    /**
     * 初始化Director
     */
    public boolean run(int width, int hight) {

        // Without a library path, nothing is started and false comes back.
        if (TextUtils.isEmpty(libraryPath)) {
            return false;
        }
        boolean runSuccess = false;
        if (mPointer != 0) {
            runSuccess = nativeRun(mPointer, XE3DEngine.context().getAssets(), libraryPath, width, hight);
        }
        // Only a successful run records the calling thread. render and loopTick log a warning when
        // called from any other thread, and sendEvent sends directly only from this one.
        if (runSuccess) {
            gameThreadId = Thread.currentThread().getId();
        }
        return runSuccess;
    }

    /**
     * 释放资源
     */
    public void end() {
        // Pending tasks are discarded unrun and the wrappers released before the native director
        // ends. mPointer is zeroed afterwards so the pointer guards stop later native calls, and
        // the render-thread id is reset.
        clearEvent();
        clearXJNC();
        if (mPointer != 0) {
            nativeEnd(mPointer);
        }
        mPointer = 0;
        gameThreadId = GAME_THREAD_NOT_START;
    }

    private void clearXJNC() {
        // The eagerly made wrappers are released unconditionally; the lazily made AR core and
        // window are released only if they were ever fetched.
        mXEEventDispatcher.release();
        mXESceneFilterManager.release();
        mXESystemEventDispatcher.release();
        mLuaEngine.release();
        logger.release();
        if(mXEARCore != null) {
            mXEARCore.release();
        }

        if(mXEWindow != null) {
            mXEWindow.release();
        }
    }

    /**
     * Drops every queued task of all three kinds without running it.
     */
    public void clearEvent() {
        mEventQueue.clear();
        mLowEventQueue.clear();
        singleTaskRunnableMap.clear();
    }

    public void queueEvent(Runnable runnable) {
        queueEvent(runnable, PRIORITY_NORMAL);
    }

    public void sendEvent(XEvent event) {
        // Only DataEvent is handled; any other XEvent is ignored. On the render thread it goes to
        // native code at once; otherwise it is queued at normal priority and sent during the next
        // render or loopTick.
        if (event instanceof DataEvent) {
            DataEvent dataEvent = ((DataEvent) event);
            if (isRenderThread()) {
                if (mPointer != 0) {
                    nativeSendDataEvent(mPointer, dataEvent.getName(), dataEvent.getContent());
                }
            } else {
                queueEvent(() -> {
                    // The handle is read again when the task runs, not when it was queued.
                    if (mPointer != 0) {
                        nativeSendDataEvent(mPointer, dataEvent.getName(), dataEvent.getContent());
                    }
                });
            }
        }
    }

    /**
     * A SINGLE task that is not a SingleTaskRunnable, and any priority value other than the three
     * constants, is not queued at all.
     */
    public void queueEvent(Runnable runnable, int priority) {
        switch (priority) {
            case PRIORITY_SINGLE:
                if (runnable instanceof SingleTaskRunnable) {
                    SingleTaskRunnable singleTaskRunnable = (SingleTaskRunnable) runnable;
                    singleTaskRunnableMap.put(singleTaskRunnable.category(), singleTaskRunnable);
                }
                break;
            case PRIORITY_NORMAL:
                mEventQueue.add(runnable);
                break;
            case PRIORITY_LOW:
                mLowEventQueue.add(runnable);
                break;
        }
    }

    /**
     * Runs on the render thread from preRender, in the order normal, single, low. The normal loop
     * polls until empty, so tasks added meanwhile, even by running tasks, run in the same pass.
     * Single tasks are snapshotted and the map cleared, so one queued while they run waits for the
     * next pass.
     */
    private void runQueueEvent() {
        // Taken before draining, so it counts the normal tasks that were waiting when this frame
        // started.
        int eventQueueSize = mEventQueue.size();
        Log.e("XENGINE","张三帮李四打印个日志: 当前队列中的任务数"+eventQueueSize);
        while (!mEventQueue.isEmpty()) {
            Runnable event = mEventQueue.poll();
            if (event != null) {
                event.run();
            }
        }

        Queue<SingleTaskRunnable> singleTasks = new ArrayDeque<>(singleTaskRunnableMap.values());
        singleTaskRunnableMap.clear();
        while (!singleTasks.isEmpty()) {
            Runnable event = singleTasks.poll();
            if (event != null) {
                event.run();
            }
        }

        // Drop rule example: 60 normal tasks at the start plus 41 low ones gives 101, which is
        // over 100, so every low task is discarded unrun; 60 plus 40 is exactly 100, so they all
        // run. The low count is taken after the normal and single tasks ran, so low tasks those
        // tasks queued are counted too.
        int lowEventQueueSize = mLowEventQueue.size();
        //任务积压过多时丢弃低优先级队列
        if (eventQueueSize + lowEventQueueSize > 100) {
            mLowEventQueue.clear();
        }

        // Same poll-until-empty loop as the normal queue.
        while (!mLowEventQueue.isEmpty()) {
            Runnable event = mLowEventQueue.poll();
            if (event != null) {
                event.run();
            }
        }
    }

    /**
     * 设置本帧渲染完成回调，回调一次后清除
     */
    public void setOnThisFrameFinishCallback(OnThisFrameRenderedCallback onThisFrameFinishCallback) {
        // A later call replaces a callback that has not fired yet; passing null clears it.
        mThisFrameRenderedCallback = onThisFrameFinishCallback;
    }

    /**
     * 请求底层执行一帧渲染
     */
    public void render(String sceneId, boolean tickEnable) {
        // When not running, nothing happens: queued tasks keep waiting and the frame callback
        // stays set.
        if (!isRunning()) {
            return;
        }

        // Queued tasks run first, even when tickEnable is false.
        preRender();

        // tickEnable false skips only the native call; tasks still drain and the callback still
        // fires. A null sceneId uses the plain render entry, and any other value goes to the
        // scene-specific one.
        if( tickEnable ) {
            if (sceneId == null){
                nativeRender(mPointer);
            } else {
                nativeRenderScene(mPointer, sceneId);
            }
        }

        // Cleared right after the call, so each registration fires once.
        if (mThisFrameRenderedCallback != null) {
            mThisFrameRenderedCallback.onThisFrameFinish();
            mThisFrameRenderedCallback = null;
        }
    }

    /**
     * Same steps as render, but with the native loop-tick entry points in place of the render
     * ones.
     */
    public void loopTick(String sceneId, boolean tickEnable) {
        if (!isRunning()) {
            return;
        }

        preRender();

        if( tickEnable ) {
            if (sceneId == null){
                nativeLoopTick(mPointer);
            } else {
                nativeLoopTickScene(mPointer, sceneId);
            }
        }

        if (mThisFrameRenderedCallback != null) {
            mThisFrameRenderedCallback.onThisFrameFinish();
            mThisFrameRenderedCallback = null;
        }
    }

    public boolean isRenderThread() {
        return gameThreadId == Thread.currentThread().getId();
    }

    /**
     * 改变窗口大小。
     */
    public void resizeWindow(int width, int height) {
        if (mPointer != 0) {
            nativeResizeWindow(mPointer, width, height);
        }
    }

    /**
     * False without a native director, as with isRunning.
     */
    public boolean arIsActive() {
        if (mPointer != 0) {
            return nativeARIsActive(mPointer);
        }
        return false;
    }

    public void activeARSupport(boolean active, boolean internal) {
        if (mPointer != 0) {
            nativeActiveARSupport(mPointer, active, internal);
        }
    }

    /**
     * 清除背景
     */
    public void clearBackground(){
        if (mPointer != 0) {
            nativeClearBackground(mPointer);
        }
    }
    public void enableClearColor(boolean clear){
        if (mPointer != 0) {
            nativeEnableClearColor(mPointer, clear);
        }
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public void putInfoEx(String infoEx) {
        if (mPointer != 0) {
            nativePutInfoEx(mPointer, infoEx);
        }
    }

    /**
     * 更新安全区域
     * @param safeX 安全区域x
     * @param safeY 安全区域y
     * @param safeW 安全区域宽
     * @param safeH 安全区域高
     */
    public void updateSafeArea(float safeX, float safeY, float safeW, float safeH) {
        if (mPointer != 0) {
            nativeUpdateSafeArea(mPointer, safeX, safeY, safeW, safeH);
        }
    }

     /**
      * Handed to native code only while a native director exists; otherwise the player is dropped.
      */
     public void setUserAndioPlayer(IXAudioPlayer player) {
      if(getPointer()!=0) {
          nativeSetUserAndioPlayer(getPointer(),player);

      }

    }
     private native void nativeSetUserAndioPlayer(long pointer, IXAudioPlayer player);


    /**
     * 获取被赋予的脚本引擎
     */
    public XELuaEngine getScriptEngine() {
        return mLuaEngine;
    }

    /**
     * Only logs when called off the render thread, then drains the queues anyway.
     */
    private void preRender() {
        if (!isRenderThread()) {
            logger.d("Director::render 多线程调用rennder 程序就快崩了");
        }
        runQueueEvent();
    }

    /**
     * Director 标识
     * @param tag 标识
     */
    public void setTag(String tag){
        // Without a native director the tag is dropped, and getTag returns null.
        if (getPointer() != 0) {
            nativeSetTag(getPointer(), tag);
        }
    }

    /**
     * 获取Director 标识
     * @return tag
     */
    public String getTag(){
        if (getPointer() != 0) {
            return nativeGetTag(getPointer());
        }
        return null;
    }

    private native void nativeSetTag(long pointer,String tag);
    private native String nativeGetTag(long pointer);

    private native long nativeGetLuaEngine(long pointer);

    private native void nativeUpdateSafeArea(long pointer, float safeX, float safeY, float safeW, float safeH);

    private native long nativeCreateDirector();

    private native boolean nativeIsRunning(long pointer);

    private native boolean nativeRun(long pointer, AssetManager assets, String libraryPath, int width, int hight);

    private native void nativeEnd(long pointer);

    private native void nativeRender(long pointer);

    private native void nativeLoopTick(long pointer);

    private native void nativeRenderScene(long pointer, String sceneId);

    private native void nativeLoopTickScene(long pointer, String sceneId);

    private native void nativeResizeWindow(long pointer, int width, int height);

    private native void nativeAddSearchPath(long pointer, String searchPath);

    private native void nativeRemoveSearchPath(long pointer, String searchPath);

    private native void nativeRemoveAllSearchPath(long pointer);

    private native long nativeGetWindow(long pointer);

    private native long nativeGetXEARCore(long pointer);

    private native long nativeGetEventDispatcher(long pointer);

    private native long nativeGetSystemEventDispatcher(long pointer);

    private native long nativeGetSceneFilterManager(long pointer);

    private native void nativeClearBackground(long pointer);

    private native boolean nativeARIsActive(long pointer);

    private native void nativeActiveARSupport(long pointer, boolean active, boolean internal);

    private native void nativeEnableClearColor(long pointer, boolean clear);

    private native void nativeSendDataEvent(long pointer, String name, String content);

    private native static String nativeGetVersion();

    private native static int nativeGetVersionNum();

    private native void nativePutInfoEx(long pointer, String infoEx);

    private native long nativeGetLogger(long pointer);
    
    private native void nativeSetLibraryPath(long pointer, String libraryPath);


    /**
     * Set through setOnThisFrameFinishCallback and called at most once per registration, on the
     * thread that ran render or loopTick.
     */
    public interface OnThisFrameRenderedCallback {
        void onThisFrameFinish();
    }

    /**
     * category() is the key in the single-task map, so it decides which tasks replace each other;
     * two tasks with equal categories never both run in one pass.
     */
    public interface SingleTaskRunnable extends Runnable {
        String category();
    }
}

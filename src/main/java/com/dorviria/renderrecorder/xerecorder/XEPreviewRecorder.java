/*
 * Runs a 3D engine inside a RecorderPreviewRender, which handles preview and recording. Preview
 * and record calls go to the render unchanged, and this class registers itself as the render's
 * callback. On prepare it starts the engine at the stored render size, on each frame it draws the
 * loaded scene, and on destroy it ends the engine, each time relaying the event to the caller's
 * callback afterwards. setRootPath, an init overload and setRenderCallback must all run before
 * preview starts, because these handlers read the stored path, size and callback without null
 * checks.
 */
package com.dorviria.renderrecorder.xerecorder;

import android.content.Context;
import android.graphics.Point;
import android.opengl.EGL14;

import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.renderrecorder.xerecorder.renderer.RecorderPreviewRender;
import com.dorviria.xeengine.XE3DEngine;

public class XEPreviewRecorder implements IXEPreviewRecorder, RecorderPreviewRender.RenderCallback{
    private XE3DEngine mXE3DEngine;
    private LazyFilter mLazyFilter;
    private Context mContext;
    private String mRootPath;
    private String mSceneId;
    private Point mRenderSize;
    RecorderPreviewRender mRecorderPreviewRender;
    RecorderPreviewRender.RenderCallback mRenderCallback;

    public XEPreviewRecorder(Context context) {
        mXE3DEngine = new XE3DEngine(context, "XEPreviewRecorderEngine");
        mContext = context;
        // EGL_NO_CONTEXT is passed, so no existing EGL context is handed to the render.
        mRecorderPreviewRender=new RecorderPreviewRender(EGL14.EGL_NO_CONTEXT);
    }

    @Override
    public void setRootPath(String engineRootPath) {
        mRootPath = engineRootPath;
        mXE3DEngine.setLibraryPath(engineRootPath);
    }

    @Override
    public void init(Point renderSize, int fps) {
        mRenderSize = renderSize;
        // Stores the size that initEngine later passes to runEngine; the other overload does the
        // same.
        mRecorderPreviewRender.init(renderSize,fps);
    }

    @Override
    public void init(Point renderSize, int fps, int audioSampleRate, int audioChannels, int audioBitrate, int videoBitrate) {
        mRenderSize = renderSize;
        mRecorderPreviewRender.init(renderSize,fps,audioSampleRate,audioChannels,audioBitrate,videoBitrate);
    }

    @Override
    public XE3DEngine getEngine() {
        return mXE3DEngine;
    }

    @Override
    public void setRenderCallback(RecorderPreviewRender.RenderCallback renderCallback) {
        mRenderCallback = renderCallback;
        // The render gets this object, not the argument, so the engine handles each event first;
        // the argument is kept only for relaying and is called without a null check.
        mRecorderPreviewRender.setRenderCallback(this);
    }

    @Override
    public void startPreview(Object surface) {
        mRecorderPreviewRender.startPreview(surface);
    }

    @Override
    public void stopPreview() {
        mRecorderPreviewRender.stopPreview();
    }

    @Override
    public void loadScene(String jsonPath) {
        // Each load builds a new id from Object.toString (class name, '@', hex hash code) followed
        // by the current milliseconds, so onRender switches to the newest scene.
        mSceneId = super.toString() + System.currentTimeMillis();
        mXE3DEngine.loadSceneWithId(jsonPath, mSceneId);
    }

    @Override
    public void startRecord(String recordFile, RecorderPreviewRender.OnRecorderStartedCallback startedCallback) {
        mRecorderPreviewRender.startRecord(recordFile,startedCallback);
    }

    @Override
    public void stopRecord(RecorderPreviewRender.OnRecorderStoppedCallback stoppedCallback) {
        mRecorderPreviewRender.stopRecord(stoppedCallback);
    }

    @Override
    public void startPreviewSync(Object surface) {
        mRecorderPreviewRender.startPreviewSync(surface);
    }

    @Override
    public void startRecordSync(String outputPath) {
        mRecorderPreviewRender.startRecordSync(outputPath);
    }

    @Override
    public void stopPreviewSync() {
        mRecorderPreviewRender.stopPreviewSync();
    }

    @Override
    public String stopRecordSync() {
        return mRecorderPreviewRender.stopRecordSync();
    }

    @Override
    public void release() {

    }

    @Override
    public void onPrepared() {
        // The engine is started before relaying, so the caller's onPrepared sees a running engine.
        initEngine();
        mRenderCallback.onPrepared();
    }
    private void initEngine() {
        mXE3DEngine.setLibraryPath(mRootPath);
        mXE3DEngine.runEngine(mRenderSize.x, mRenderSize.y);
        //make bg fcolor transparent
        mXE3DEngine.clearBackground();
    }

    @Override
    public void onRender() {
        // Until loadScene has run, no scene id exists and the engine renders without one.
        if (mSceneId != null) {
            //render
            mXE3DEngine.render(mSceneId);
        } else {
            //render
            mXE3DEngine.render();
        }
        mRenderCallback.onRender();
    }

    @Override
    public void onDestroyed() {
        mXE3DEngine.endEngine();
        // Once destroyed, getEngine returns null and this instance never creates a new engine.
        mXE3DEngine = null;
        if (mLazyFilter != null) {
            mLazyFilter.destroy();
            mLazyFilter = null;
        }
        mRenderCallback.onDestroyed();
    }
}

/*
 * Declares the contract for an engine-backed preview recorder. Callers set the engine root path,
 * render size and frame rate, and attach a render callback. They then start or stop preview on a
 * surface, load a scene, and record to a file, either through completion callbacks or
 * synchronously; stopRecordSync returns a string.
 */
package com.dorviria.renderrecorder.xerecorder;

import android.graphics.Point;

import com.dorviria.renderrecorder.xerecorder.renderer.RecorderPreviewRender;
import com.dorviria.xeengine.XE3DEngine;

public interface IXEPreviewRecorder {

    void setRootPath(String engineRootPath);

    void init(Point renderSize, int fps);

    void init(Point renderSize, int fps, int audioSampleRate, int audioChannels, int audioBitrate, int videoBitrate);

    XE3DEngine getEngine() ;

    void setRenderCallback(RecorderPreviewRender.RenderCallback renderCallback);

    void startPreview(Object surface);

    void stopPreview();

    void loadScene(String jsonPath);

    void startRecord(String recordFile, RecorderPreviewRender.OnRecorderStartedCallback startedCallback);

    void stopRecord(RecorderPreviewRender.OnRecorderStoppedCallback stoppedCallback);

    void startPreviewSync(Object surface);

    void startRecordSync(String recordFile);

    void stopPreviewSync();

    String stopRecordSync();

    void release();
}

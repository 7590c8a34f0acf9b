/*
 * Hosts the engine preview in a texture view that can also record and capture frames. Callers set
 * root path, frame rate and render size through the chained setters before the surface becomes
 * available. When it does, those values go, with fixed audio and video encoder settings, into an
 * XEPreviewRecorder, and preview starts on the surface. The view then receives the recorder's
 * prepare, render and destroy events, performs any pending frame capture during render, and
 * forwards each event to the callback set through XERender. Touches are routed to the engine's
 * window.
 */
package com.dorviria.renderrecorder.xerecorder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.renderrecorder.media.utils.CaptureImgUtil;
import com.dorviria.renderrecorder.xerecorder.renderer.RecorderPreviewRender;
import com.dorviria.widget.MTextureView;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.ITouchEventHandler;

@KeepPublicMemberInterface
public class XERecorderView extends MTextureView implements RecorderPreviewRender.RenderCallback {

    private static final String TAG = "XERecorderView...";
    private static final int AUDIO_SAMPLE_RATE = 16000;
    private static final int AUDIO_CHANNEL = 2;
    private static final int AUDIO_BITRATE = 64000;
    /**
     * 5 × 1024 × 1024 = 5,242,880, passed as the video bitrate; the audio values above go in as
     * sample rate, channel count and bitrate.
     */
    private static final int VIDEO_BITRATE = 5 * 1024 * 1024;
    private int mRenderFps;
    private Point mRenderSize;
    private String mRootPath;
    /**
     * Volatile so a request raised by captureFrame is seen by whichever thread runs onRender.
     */
    private volatile boolean needCapture = false;
    private String mCaptureImgFileName;
    private OnFrameCapturedCallback mCapturedCallback;
    private RecorderPreviewRender.RenderCallback mXERender;
    XEPreviewRecorder mXEPreviewRecorder;
    public XERecorderView(Context context) {
        this(context, null);
    }

    public XERecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A non-opaque texture view lets whatever lies behind it show through the frame's
        // transparent pixels.
        setOpaque(false);
        mXEPreviewRecorder = new XEPreviewRecorder(getContext());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        mXEPreviewRecorder.setRootPath(mRootPath);
        // mRenderSize and mRenderFps come from the chained setters; if renderSize was never
        // called, the size passed is null.
        mXEPreviewRecorder.init(mRenderSize, mRenderFps, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_BITRATE, VIDEO_BITRATE);
        mXEPreviewRecorder.setRenderCallback(this);
        mXEPreviewRecorder.startPreview(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mXEPreviewRecorder.stopPreview();
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    protected ITouchEventHandler getEventHandler() {
        return mXEPreviewRecorder.getEngine().getWindow();
    }

    public XE3DEngine getEngine(){
        return mXEPreviewRecorder.getEngine();
    }

    public XERecorderView engineRootPath(String path) {
        mRootPath = path;
        return this;
    }

    public XERecorderView renderFps(int fps) {
        mRenderFps = fps;
        return this;
    }

    public XERecorderView renderSize(int width, int height) {
        mRenderSize = new Point(width, height);
        return this;
    }

    public void loadScene(String sceneJson) {
        mXEPreviewRecorder.loadScene(sceneJson);
    }

    public void startRecorder(String outputFile, RecorderPreviewRender.OnRecorderStartedCallback startedCallback) {
        // Only engineRootPath is checked here; an empty outputFile is passed through as is.
        if (TextUtils.isEmpty(mRootPath)) {
            throw new IllegalArgumentException("you should specify output file path first");
        }
        mXEPreviewRecorder.startRecord(outputFile, startedCallback);
    }

    public void startRecorderSync(String outputFile) {
        if (TextUtils.isEmpty(mRootPath)) {
            throw new IllegalArgumentException("you should specify output file path first");
        }
        mXEPreviewRecorder.startRecordSync(outputFile);
    }

    public void stopRecorder(RecorderPreviewRender.OnRecorderStoppedCallback stoppedCallback) {
        mXEPreviewRecorder.stopRecord(stoppedCallback);
    }

    public String stopRecorderSync() {
        return mXEPreviewRecorder.stopRecordSync();
    }

    /**
     * Only records the request; the grab happens on the next onRender. A second call before that
     * frame overwrites the file name and callback, so only the latest request is captured.
     */
    public void captureFrame(String fileName, OnFrameCapturedCallback capturedCallback) {
        mCaptureImgFileName = fileName;
        mCapturedCallback = capturedCallback;
        // The flag is set last so that, through the volatile write, onRender sees the name and
        // callback already in place.
        needCapture = true;
    }

    /**
     * Passing null is allowed; every event handler below checks for it.
     */
    public void XERender(RecorderPreviewRender.RenderCallback renderCallback) {
        mXERender = renderCallback;
    }

    @Override
    public void onPrepared() {
        if (mXERender != null) {
            mXERender.onPrepared();
        }
    }

    @Override
    public void onRender() {
        if (needCapture) {
            // Cleared before the grab so one request yields one shot, even though the capture
            // finishes asynchronously.
            needCapture = false;
            // The grab always uses the configured renderSize, not the view's size. The shot is
            // reported to the callback of its own request.
            final OnFrameCapturedCallback callback = mCapturedCallback;
            CaptureImgUtil.shotScreenAsync(mCaptureImgFileName, mRenderSize.x, mRenderSize.y, new CaptureImgUtil.OnCapturedListenener() {
                @Override
                public void onCaptured(String fileName) {
                    if (callback != null) {
                        callback.onFrameCaptured(fileName);
                    }
                }
            });
        }
        // The caller's frame hook runs after any capture has been queued.
        if (mXERender != null) {
            mXERender.onRender();
        }
    }

    @Override
    public void onDestroyed() {
        if (mXERender != null) {
            mXERender.onDestroyed();
        }
    }

    /**
     * capture frame callback
     */
    @KeepPublicMemberInterface
    public interface OnFrameCapturedCallback {
        void onFrameCaptured(String fileName);
    }
}

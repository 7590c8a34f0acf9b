/*
 * Runs a render loop on its own thread that draws each frame into an offscreen framebuffer through
 * a RenderCallback, then copies that texture to a preview surface and, while recording, to a video
 * encoder's input surface. Three EGL contexts take part: a dummy context made with the caller's
 * shared context, and preview and codec contexts that both share the dummy one. Public start and
 * stop methods on caller threads mostly set flags (mExitFlag, isRecording), and the render thread
 * acts on them on its next pass, waking sync waiters through the lock objects. Audio capture opens
 * when the preview starts and feeds the encoder once a recording begins. init and
 * setRenderCallback must be called before startPreview, since the loop uses mSize and
 * mRenderCallback without null checks.
 */
package com.dorviria.renderrecorder.xerecorder.renderer;

import android.graphics.Point;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.dorviria.KeepInterface;
import com.dorviria.gl.EGL14Wrapper;
import com.dorviria.gl.GLFrameBuffer;
import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.renderrecorder.xerecorder.record.encoder.MMediaEncoderWrapper;
import com.dorviria.renderrecorder.xerecorder.record.recorder.MAudioRecorderWrapper;
import com.dorviria.renderrecorder.xerecorder.record.recorder.PacketData;
import com.dorviria.test.Logger;

/**
 * 录像 and 预览的公共RENDER,这个类没有render对象
 */
public class RecorderPreviewRender {

    private static final String TAG = RecorderPreviewRender.class.getCanonicalName();

    //操作状态相关标识
    private boolean mExitFlag = false;
    /**
     * True until the render thread has built its contexts, and true again after teardown;
     * startPreviewSync waits on it and stopPreviewSync returns early on it.
     */
    private boolean isExited = true;
    /**
     * The requested recording state, set by callers; the render loop reads it every frame and
     * starts or ends the encoder to match.
     */
    private boolean isRecording = false;
    /**
     * False only while a codec context is live; startRecord refuses a request until the loop has
     * run finishRecord and set this back to true.
     */
    private boolean isRecorderStopped = true;


    // external GL 环境用来做预览相关的
    private EGL14Wrapper mDummyEglWrapper, mPreviewEglWrapper, mCodecEglWrapper;
    /**
     * Created while the dummy context is current; its texture is the source drawn by both end
     * points.
     */
    private GLFrameBuffer mFrameBuffer;
    private LazyFilter mScreenEndPoint, mCodecEndPoint;
    private Point mSize;
    /**
     * Handed to createDummyScreenEgl as the context for the dummy context to share with.
     */
    private final EGLContext mSharedContext;
    /**
     * Non-null from startPreview until the render thread exits, which stops startPreview from
     * launching a second thread.
     */
    private Object mSurface;

    //录像和预览状态控制Lock
    private final Object mStopRecorderLock = new Object();
    private final Object mStartRecorderLock = new Object();
    private final Object mStartPreviewLock = new Object();

    //录像
    private MMediaEncoderWrapper mMediaEncoder;
    private MAudioRecorderWrapper mAudioMediaRecord;
    /**
     * Encoder input surface that the codec context draws into; finishRecord releases it.
     */
    private Surface mVideoCodecSurface;
    //录像输出路径
    private String mOutputPath;
    //渲染线程
    private Thread mRenderThread;

    private OnRecorderStartedCallback mOnRecorderStartedCallback;
    /**
     * Fired by the render thread inside finishRecord, then cleared so it fires once per stop.
     */
    private OnRecorderStoppedCallback mOnRecorderStoppedCallback;
    //具体Render callback
    RenderCallback mRenderCallback;
    // Recorder param
    private int mRenderFPS;
    /**
     * Start time of the current frame, so sleep can subtract the time the frame took.
     */
    private long mLastFrameTime;
    /**
     * Defaults; the six-argument init overrides all of these except buffer size and sample bits.
     */
    private int mAudioSampleRate = 16000;
    private int mAudioChannels = 2;
    private int mAudioBitrate = 64000;
    private int mAudioBufferSize = 2048;
    private int mVideoBitrate = 5120000;
    private final int mVideoRotation = 0;
    private int mAudioBits = 16;

    private long recordStartTime;

    //ERROR Define
    final int AUDIO_ERROR = 302;
    final int CAMERA_INIT_ERR = 303;
    final int IMAGE_RENDER_ERR = 305;



    public RecorderPreviewRender(EGLContext mSharedContext) {
        this.mSharedContext = mSharedContext;
    }

    /**
     * Sets only size and rate; audio and video bitrates keep their defaults.
     */
    public void init(Point renderSize, int fps) {
        this.mRenderFPS = fps;
        this.mSize = renderSize;
    }

    public void init(Point renderSize, int fps, int audioSampleRate, int audioChannel, int audioBitRate, int videoBitRate) {
        this.mRenderFPS = fps;
        this.mSize = renderSize;
        this.mAudioBitrate = audioBitRate;
        this.mAudioSampleRate = audioSampleRate;
        this.mAudioChannels = audioChannel;
        this.mVideoBitrate = videoBitRate;
    }

    public void setRenderCallback(RenderCallback mRenderCallback) {
        this.mRenderCallback = mRenderCallback;
    }

    private void guardRun(Object surface) {
        mSurface = surface;

        // Contexts and framebuffer are built before isExited is cleared, so startPreviewSync
        // returns only once they exist.
        initEnvironment();

        synchronized (mStartPreviewLock) {
            isExited = false;
            mStartPreviewLock.notifyAll();
        }

        // Read once, as the framebuffer is not recreated while the loop runs.
        int frameBuffer = mFrameBuffer.getFrameBuffer()[0];
        int textureId = mFrameBuffer.getTextureOut()[0];

        while (!mExitFlag) {
            mLastFrameTime = System.currentTimeMillis();

            // The framebuffer is made in the dummy context. The preview and codec contexts share
            // it, so textureId can be drawn from either one.
            mDummyEglWrapper.makeCurrent();
            //渲染逻辑
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glViewport(0, 0, mSize.x, mSize.y);
            // Clears to white with zero alpha before each frame.
            GLES20.glClearColor(1, 1, 1, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            //具体渲染逻辑
            mRenderCallback.onRender();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            mPreviewEglWrapper.makeCurrent();
            if (mScreenEndPoint == null) {
                mScreenEndPoint = new LazyFilter();
                mScreenEndPoint.create();
            }
            mScreenEndPoint.draw(textureId);
            // Presents the frame on the preview surface.
            mPreviewEglWrapper.swapBuffer();

            if (isRecording) {
                // A null codec context marks the first frame of a new record request.
                if (mCodecEglWrapper == null) {
                    //初始化对应的音/视频录制硬件
                    createVideoAndAudioRecordDevices();
                    // The encoder stays null when audio capture is missing, or startEncoding fails
                    // or throws.
                    if (mMediaEncoder == null) {
                        // No encoder was started, so this start request ends here.
                        isRecording = false;
                        synchronized (mStartRecorderLock) {
                            mStartRecorderLock.notifyAll();
                        }
                        sleep();
                        continue;
                    }
                    //初始化对应的EGL环境
                    mCodecEglWrapper = new EGL14Wrapper();
                    //绑定对应的输出源和EGL环境
                    mCodecEglWrapper.createMediaCodecEgl(mDummyEglWrapper.mEGLContext, mVideoCodecSurface);
                    //设置当前的录制状态
                    isRecorderStopped = false;
                    // Wakes startRecordSync now that recording runs.
                    synchronized (mStartRecorderLock) {
                        mStartRecorderLock.notifyAll();
                    }
                }

                // Every recording frame draws the same texture into the encoder's surface.
                mCodecEglWrapper.makeCurrent();
                if (mCodecEndPoint == null) {
                    mCodecEndPoint = new LazyFilter();
                    mCodecEndPoint.create();
                }
                if (mCodecEndPoint != null) {
                    mCodecEndPoint.draw(textureId);
                }
                mCodecEglWrapper.swapBuffer();
            } else {
                // Runs on every non-recording frame; its steps are null-guarded, so after a stop
                // it only notifies mStopRecorderLock again.
                finishRecord();
                isRecorderStopped = true;
            }

            sleep();
        }

        // The filters go while a context is still current; nulled, they are made again on restart.
        if (mCodecEndPoint != null) {
            mCodecEndPoint.destroy();
            mCodecEndPoint = null;
        }
        if (mScreenEndPoint != null) {
            mScreenEndPoint.destroy();
            mScreenEndPoint = null;
        }

        // The dummy context is released after both contexts made from it.
        if (mPreviewEglWrapper != null) {
            mPreviewEglWrapper.releaseEgl();
        }
        if (mCodecEglWrapper != null) {
            mCodecEglWrapper.releaseEgl();
        }
        if (mDummyEglWrapper != null) {
            mDummyEglWrapper.releaseEgl();
        }

        // Audio capture ends with the preview, but the field keeps its object.
        if (mAudioMediaRecord != null) {
            mAudioMediaRecord.stopRecording();
            mAudioMediaRecord.releaseRecoding();
        }

        // Clearing mSurface lets a later startPreview launch a new thread.
        mSurface = null;
        isExited = true;
        mRenderCallback.onDestroyed();


    }

    /**
     * Sleeps out the rest of the frame period. Example: fps 30 gives 1000/30 = 33 ms; a frame
     * taking 10 ms sleeps 23 ms, one taking 40 ms sleeps 0.
     */
    private void sleep() {
        long time = System.currentTimeMillis();
        final long sleep = 1000 / (mRenderFPS == 0 ? 30 : mRenderFPS);
        time = time - mLastFrameTime;
        try {
            Thread.sleep(time > sleep ? 0 : (sleep - time));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void initEnvironment() {
        mDummyEglWrapper = new EGL14Wrapper();
        mDummyEglWrapper.createDummyScreenEgl(mSharedContext);
        mDummyEglWrapper.makeCurrent();
        mPreviewEglWrapper = new EGL14Wrapper();
        mPreviewEglWrapper.createScreenEgl(mDummyEglWrapper.mEGLContext, mSurface);
        // Built while the dummy context is current, so the texture belongs to that share group.
        mFrameBuffer = new GLFrameBuffer(mSize.x, mSize.y);
        mFrameBuffer.activateFrameBuffer(mSize.x, mSize.y);
        if (mRenderCallback != null)
            mRenderCallback.onPrepared();
    }

    /**
     * Tears down one recording on the render thread, then wakes stopRecordSync.
     */
    private void finishRecord() {
        if (mMediaEncoder != null) {
            mMediaEncoder.stopEncoding();
            // Nulling the encoder also stops the audio callback from feeding it.
            mMediaEncoder = null;
        }

        if (mOnRecorderStoppedCallback != null) {
            // The callback receives the path the recording was written to.
            mOnRecorderStoppedCallback.onRecorderStopped(mOutputPath);
            mOnRecorderStoppedCallback = null;
        }

        if (mCodecEglWrapper != null) {
            mCodecEglWrapper.releaseEgl();
            mCodecEglWrapper = null;
        }

        if (mCodecEndPoint != null) {
            mCodecEndPoint.destroy();
            mCodecEndPoint = null;
        }

        if (mVideoCodecSurface != null) {
            mVideoCodecSurface.release();
            mVideoCodecSurface = null;
        }

        synchronized (mStopRecorderLock) {
            mStopRecorderLock.notifyAll();
        }
    }

    /**
     * A thread is started only when mSurface is null. A call made while a preview runs is ignored.
     * mSurface is set here, before the thread runs, so a second quick call is ignored too.
     */
    public synchronized void startPreview(final Object surface) {
        if (mSurface == null) {
            mSurface = surface;
            mExitFlag = false;
            mRenderThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    guardRun(surface);
                }
            }, "XERecorderRenderThread");
            // Audio capture opens on the caller thread before the render thread starts.
            initAudioRecord();
            mRenderThread.start();
        }
    }

    /**
     * Same as startPreview, but blocks until guardRun has built its contexts.
     */
    public synchronized void startPreviewSync(final Object surface) {
        if (mSurface == null) {
            mSurface = surface;
            mExitFlag = false;
            mRenderThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    guardRun(surface);
                }
            }, "XERecorderRenderThread");
            initAudioRecord();
            mRenderThread.start();
            //同步等待线程启动成功
            synchronized (mStartPreviewLock) {
                // Checking isExited under the lock avoids waiting forever if the render thread has
                // already notified.
                if (isExited) {
                    try {
                        mStartPreviewLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * While recording, the exit flag is set from the stop callback, which the render thread runs
     * inside finishRecord, so the encoder stops before the loop ends.
     */
    public synchronized void stopPreview() {
        //判断当前是否正在录像,如果在录像,停止录像
        if (isRecording) {
            stopRecord(new OnRecorderStoppedCallback() {
                @Override
                public void onRecorderStopped(String path) {
                    mExitFlag = true;
                }
            });
        }else {
            mExitFlag = true;
        }
    }

    public synchronized void stopPreviewSync() {
        if(isExited){
            return;
        }
        // Waits for the encoder to stop first; the call re-enters this object's monitor, which the
        // current thread already holds.
        stopRecordSync();
        mExitFlag = true;
        //等待线程运行完成
        try {
            // Waits up to 10 s for the render thread to finish teardown.
            mRenderThread.join(10 * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public synchronized void startRecord(String outputFilePath, OnRecorderStartedCallback callback) {
        // A new record is accepted only after the previous one has fully stopped; the callback is
        // told true when the encoder starts and false when it fails to.
        if (!isRecording && isRecorderStopped) {
            this.mOutputPath = outputFilePath;
            this.mOnRecorderStartedCallback = callback;
            isRecording = true;
        }
    }

    public synchronized void stopRecord(OnRecorderStoppedCallback callback) {
        if (isRecording) {
            // The callback fires later on the render thread, after the encoder stops.
            this.mOnRecorderStoppedCallback = callback;
            isRecording = false;
        }
    }

    public synchronized void startRecordSync(String outputFilePath) {
        if (!isRecording) {
            // The flag is set while holding the lock that the render thread must take to notify,
            // so the wake-up cannot arrive before wait begins; the render thread notifies on both
            // success and failure.
            synchronized (mStartRecorderLock) {
                this.mOutputPath = outputFilePath;
                try {
                    isRecording = true;
                    mStartRecorderLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "startRecordSync: ");
            }
        }
    }

    public synchronized String stopRecordSync() {
        if (isRecording) {
            // Same lock pattern as startRecordSync; returns the output path, or an empty string
            // when nothing was recording.
            synchronized (mStopRecorderLock) {
                try {
                    isRecording = false;
                    mStopRecorderLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return mOutputPath;
        } else {
            return "";
        }
    }

    /********************************************************VIDEO AND AUDIO Device********************************************************/
    //音频录制设备
    private void initAudioRecord() {
        // Opens capture with the current sample rate, bits, channels and buffer size and starts it
        // at once.
        mAudioMediaRecord = new MAudioRecorderWrapper();
        mAudioMediaRecord.openRecorderDevice(mAudioSampleRate, mAudioBits,
                mAudioChannels, mAudioBufferSize);
        mAudioMediaRecord.startRecording();
    }

    private void createVideoAndAudioRecordDevices() {
        if (mAudioMediaRecord != null) {
            // With no audio captured, capture is restarted and the encoder is left null, so
            // guardRun drops the request.
            boolean isHaveAudio = mAudioMediaRecord.checkAudioCaptureStatus();
            if (!isHaveAudio) {
                mAudioMediaRecord.stopRecording();
                mAudioMediaRecord.startRecording();
                handleErrorHappened(-AUDIO_ERROR);
            } else {
                try {
                    createMediaEncoder();
                } catch (Exception e) {
                    // An exception while building the encoder reports a failed start to the
                    // caller.
                    if (mOnRecorderStartedCallback != null) {
                        mOnRecorderStartedCallback.onRecorderStarted(false);
                    }
                }
            }
        } else {
            handleErrorHappened(-AUDIO_ERROR);
        }
    }

    private void createMediaEncoder() {
        // Example: 24 fps stays 24, while 5 fps becomes 30.
        int videoFps = mRenderFPS >= 10 ? mRenderFPS : 30;
        int videoGopSize = 1;
        float recordSpeed = 1;

        mMediaEncoder = new MMediaEncoderWrapper();
        mMediaEncoder.setMediaOutputPath(mOutputPath);
        mMediaEncoder.setRecorderSpeed(recordSpeed);
        mMediaEncoder.setVideoInfo(mSize.x, mSize.y, videoFps, mVideoBitrate);
        mMediaEncoder.setMediaVideoGopSize(videoGopSize);
        mMediaEncoder.setMediaVideoRotation(mVideoRotation);
        // Video input comes through the surface from getVideoCodecSurface, which the render thread
        // draws into.
        mMediaEncoder.setMediaVideoColorFormat(MMediaEncoderWrapper.FMT_COLORFORMAT_SURFACE);
        mMediaEncoder.setAudioInfo(this.mAudioSampleRate, this.mAudioChannels, this.mAudioBitrate);
        mMediaEncoder.setMediaAudioSampleBits(this.mAudioBits);

        // On failure the encoder is stopped and nulled, which guardRun treats as a failed start.
        if (!mMediaEncoder.startEncoding()) {
            Logger.e(TAG, "Start encoding error !");
            mMediaEncoder.stopEncoding();
            mMediaEncoder = null;
            if (mOnRecorderStartedCallback != null) {
                mOnRecorderStartedCallback.onRecorderStarted(false);
            }
            return;
        } else {
            mVideoCodecSurface = mMediaEncoder.getVideoCodecSurface();
            if (mAudioMediaRecord != null) {
                // Audio reaches the encoder only once encoding has started.
                mAudioMediaRecord.setOnFrameAvailabelCallback(new MAudioRecorderWrapper.OnAudioFrameAvailabel() {
                    @Override
                    public void onAudioFrameAvailable(PacketData data) {
                        // Audio is fed only while mMediaEncoder is non-null. finishRecord nulls
                        // it, which stops the feeding; it is read once, as the render thread may
                        // null it at any time.
                        MMediaEncoderWrapper encoder = mMediaEncoder;
                        if (data != null && encoder != null) {
                            encoder.putAudioData(data);
                        }
                    }
                });
            }
            if (mOnRecorderStartedCallback != null) {
                mOnRecorderStartedCallback.onRecorderStarted(true);
            }
            recordStartTime = SystemClock.uptimeMillis();
        }

    }

    private void handleErrorHappened(int errorCode) {

    }

    /**
     * onPrepared runs on the render thread after setup, onRender once per frame with the offscreen
     * framebuffer bound, and onDestroyed after teardown.
     */
    @KeepInterface
    public interface RenderCallback {

        void onPrepared();

        void onRender();

        void onDestroyed();
    }

    public interface OnRecorderStartedCallback {
        void onRecorderStarted(boolean success);
    }

    /**
     * Receives the output path of the finished recording.
     */
    public interface OnRecorderStoppedCallback {
        void onRecorderStopped(String outputFilePath);
    }
}

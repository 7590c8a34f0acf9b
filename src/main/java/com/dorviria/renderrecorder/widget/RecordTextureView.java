/*
 * A transparent frame layout that records what a supplied GL renderer draws and shows it through a
 * second texture view. initView adds the display view. When that view's surface is ready, its
 * texture and size are stored and the render view is added. When the render view's texture is
 * ready, an ITextureProvider is wrapped around it and a SurfaceRecorder is built, which previews
 * onto the display texture. A frame-available listener and a semaphore pace the recorder: each new
 * frame releases one permit that the provider's frame() waits on. Recording, preview and capture
 * calls go to that recorder and need it to exist.
 */
package com.dorviria.renderrecorder.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.dorviria.KeepInterface;
import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.renderrecorder.interfaces.ITextureProvider;
import com.dorviria.renderrecorder.interfaces.RecordFinishCallBack;
import com.dorviria.renderrecorder.media.listener.RecordImageCaptureListener;
import com.dorviria.renderrecorder.media.listener.RecordTextureListener;
import com.dorviria.renderrecorder.media.record.SurfaceRecorder;
import com.dorviria.renderrecorder.media.store.IHardStore;
import com.dorviria.test.Logger;
import com.dorviria.widget.MTextureView;
import com.dorviria.xeengine.xnative.ITouchEventHandler;
import com.dorviria.xeview.GLTextureView;

import java.io.File;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLContext;

@KeepPublicMemberInterface
public class RecordTextureView extends FrameLayout implements TextureView.SurfaceTextureListener, RecordTextureListener {

    /**
     * RecordTextureView的配置。
     */
    @KeepInterface
    public static class Config {
        public int frameRate = 30;
        public Point outputSize;
        public String outputPath;
        public String libPath;
        public String internalPath;
        public boolean isNeedDenoise = true;
    }

    /**
     * Directory that each startRecord places its new file name in.
     */
    private String mOutputPathParent;
    /**
     * Kept so that a value set before the recorder exists is applied when the recorder is created.
     */
    private boolean needDenoise;
    /**
     * Reported to the recorder through the provider's isLandScap.
     */
    private boolean isLand;
    /**
     * Full path of the latest recording, which stopRecord returns.
     */
    private String mOutputFileName;

    /**
     * The view where mRender draws; its surface texture is the recorder's frame source.
     */
    private OriginGLTextureView mRenderView;
    /**
     * The display view; its surface texture receives the recorder's preview.
     */
    private MTextureView mShowView;

    private GLTextureView.Renderer mRender;
    private ITextureProvider mProvider;
    private SurfaceTexture mShowTexture;
    /**
     * The display view's size in pixels, taken when its surface became available.
     */
    private Point mPreviewSize;
    /**
     * May be null, in which case the provider falls back to the render texture's size.
     */
    private Point mOutputSize;
    private SurfaceRecorder mRecorder;
    private ITouchEventHandler mTouchEventHandler;

    /**
     * Created fresh on each provider open(). After each frame arrives it holds at most one permit.
     */
    private Semaphore mFrameSem;
    /**
     * This is -1 until the first timestamp is taken. startRecord resets it, so mRecordDuring
     * counts from the current recording's first frame.
     */
    private long mStartStamp = -1;
    /**
     * Milliseconds since the first timestamp of the current recording. It is updated only when the
     * recorder asks for a timestamp.
     */
    private long mRecordDuring = 0;

    @KeepInterface
    public RecordTextureView(Context context) {
        super(context);
        init();
    }

    @KeepInterface
    public RecordTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * All children are removed first, so repeated calls leave a single display view and also drop
     * any render view.
     */
    private void add() {
        remove();
        mShowView = new MTextureView(getContext()) {
            @Override
            protected ITouchEventHandler getEventHandler() {
                // The handler is read when the display view asks for it, so setTouchHandler still
                // takes effect after add.
                return mTouchEventHandler;
            }
        };
        if (mOutputSize != null) {
            mShowView.setOutoutSize(mOutputSize);
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mShowView.setLayoutParams(params);
        mShowView.setOpaque(false);
        // Through this listener, the display surface becoming available leads to the render view
        // and the recorder being created.
        mShowView.setSurfaceTextureListener(this);
        setBackgroundColor(Color.TRANSPARENT);
        addView(mShowView);
    }

    @KeepInterface
    public void setTouchEnable(boolean touchEnable) {
        setEnabled(touchEnable);
        if (mShowView != null) {
            mShowView.setTouchModeEnable(touchEnable);
        }
        enableTouch(touchEnable);
        setFocusableInTouchMode(touchEnable);
        if (mRenderView != null) {
            mRenderView.setFocusableInTouchMode(touchEnable);
        }
        if (mShowView != null) {
            mShowView.setFocusableInTouchMode(touchEnable);
        }
    }

    public void remove() {
        removeAllViews();
    }

    public boolean isRecording() {
        return mRecorder != null && mRecorder.isRecording();
    }

    /**
     * Takes effect only if set before the display surface becomes available, because addRenderView
     * hands mRender to the render view at that point.
     */
    public void setGLRender(GLTextureView.Renderer render) {
        this.mRender = render;
    }

    /**
     * @deprecated 已经废弃
     */
    @Deprecated
    public void setSharedContext(EGLContext sharedContext) {
    }

    public void setNeedDenoise(boolean needDenoise) {
        this.needDenoise = needDenoise;
        // Applies the setting at once when the recorder already exists.
        if (mRecorder != null) {
            mRecorder.setNeedDenoise(needDenoise);
        }
    }

    /**
     * Must be called only after the render texture is available, since it uses mRecorder directly.
     */
    public void startRecord() {
        if (mRecorder.isRecording()) {
            // A call during a recording is ignored, and the current file is kept.
            return;
        }
        // Names look like face_<millis>.mp4. With a parent directory of out, the path becomes
        // out/face_<millis>.mp4.
        String fileName = "face_" + System.currentTimeMillis() + ".mp4";
        mOutputFileName = mOutputPathParent + File.separator + fileName;
        mRecorder.setVideoOutputPath(mOutputFileName);
        mStartStamp = -1;
        mRecorder.startRecord();
    }

    /**
     * Returns the recording's path when one was running. Otherwise it returns an empty string.
     */
    public String stopRecord() {
        if (mRecorder.isRecording()) {
            mRecorder.stopRecord();
            return mOutputFileName;
        } else {
            return "";
        }
    }

    /**
     * callBack must not be null. It gets the path after muxing finishes, or gets an empty string
     * at once when nothing is recording.
     */
    public void stopRecord(final RecordFinishCallBack callBack) {
        if (mRecorder.isRecording()) {
            mRecorder.stopRecord(new IHardStore.MuxCallBack() {
                @Override
                public void onMuxFinish() {
                    callBack.onFinish(mOutputFileName);
                }
            });
        } else {
            callBack.onFinish("");
        }
    }

    /**
     * Keeps its last value after a recording stops, until the next recording produces a timestamp.
     */
    public long getRecordDuring() {
        return mRecordDuring;
    }

    public Point getOutputSize() {
        return mOutputSize;
    }

    /**
     * The render view's layout reads this only when the view is created. The provider reads the
     * current value each time it is asked.
     */
    public void setOutputSize(Point outputSize) {
        this.mOutputSize = outputSize;
        if (mShowView != null) {
            mShowView.setOutoutSize(outputSize);
        }
    }

    /**
     * Does nothing before the render view exists.
     */
    public void requestRender() {
        if (mRenderView != null) {
            mRenderView.requestRender();
        }
    }

    public void enableTouch(boolean enable) {
        if (mRenderView != null) {
            mRenderView.setEnabled(enable);
        }
        if (mShowView != null) {
            mShowView.setEnabled(enable);
        }
    }

    //------------------------SurfaceTextureListener--------------------------//

    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning false tells TextureView not to release the display texture itself.
     */
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        //SurfaceTexture
        mShowTexture = texture;
        // This size becomes the recorder's preview size once the render texture is ready.
        mPreviewSize = new Point(width, height);
        // The render view is created only now, so mShowTexture and mPreviewSize are set before the
        // recorder is built.
        addRenderView();
    }

    private void addRenderView() {
        mRenderView = new OriginGLTextureView(getContext());
        //设置版本,使用的为OpenGL ES2
        mRenderView.setEGLContextClientVersion(2);
        // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil.
        // The alpha channel lets the non-opaque view stay transparent.
        mRenderView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mRenderView.setOpaque(false);
        mRenderView.setRenderer(mRender);
        mRenderView.setRecordTextureListener(this);
        // The view takes the output size when one is set and otherwise fills the parent, so
        // the recorded texture matches the output.
        LayoutParams params = new LayoutParams(mOutputSize != null ? mOutputSize.x : LayoutParams.MATCH_PARENT,
                mOutputSize != null ? mOutputSize.y : LayoutParams.MATCH_PARENT);
        mRenderView.setLayoutParams(params);
        addView(mRenderView);
    }


    /**
     * The provider reads fields when it is called rather than copying them, so later setLand or
     * setOutputSize calls are seen by the recorder.
     */
    @Override
    public void onOriginTextureAvailable(final SurfaceTexture originTexture, final int width, final int height) {
        mProvider = new ITextureProvider() {
            @Override
            public SurfaceTexture open() {
                // Starting at zero permits makes the first frame() wait for a real frame.
                mFrameSem = new Semaphore(0);
                originTexture.setOnFrameAvailableListener(frameListener);
                return originTexture;
            }

            @Override
            public boolean frame() {
                try {
                    // Blocks until a frame arrives or close releases a permit. If interrupted, it
                    // logs the exception and returns. It returns false in every case.
                    mFrameSem.acquire();
                } catch (InterruptedException ex) {
                    Logger.printStakeTrace(ex);
                }
                return false;
            }

            @Override
            public void close() {
                // Draining and then releasing leaves exactly one permit, which wakes a frame()
                // call that may be waiting.
                mFrameSem.drainPermits();
                mFrameSem.release();
            }

            @Override
            public long getTimeStamp() {
                // Returns wall-clock milliseconds. For example, a first call at 1000 sets the
                // start to 1000 and the duration to 0. A later call at 1033 sets the duration to
                // 33 and returns 1033.
                long curStamp = System.currentTimeMillis();
                if (mStartStamp < 0) {
                    mStartStamp = curStamp;
                }
                mRecordDuring = curStamp - mStartStamp;
                return curStamp;
            }

            @Override
            public boolean isLandScap() {
                return isLand;
            }

            @Override
            public Point getPreviewSize() {
                // Falls back to the render texture's size when no preview size is stored.
                return mPreviewSize == null ? new Point(width, height) : mPreviewSize;
            }

            @Override
            public Point getOutputSize() {
                return mOutputSize == null ? new Point(width, height) : mOutputSize;
            }
        };
        mRecorder = new SurfaceRecorder(mProvider);
        // mPreviewSize is set here, because addRenderView is only called after
        // onSurfaceTextureAvailable stores it.
        mRecorder.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
        mRecorder.startPreview(mShowTexture);
        mRecorder.setNeedDenoise(needDenoise);
        // The preview target and the denoise setting are given to the recorder before it opens.
        mRecorder.open();
    }

    @Override
    public void onOriginTextureDestroyed(SurfaceTexture surface) {
        if (surface != null) {
            // The render texture is released here, before OriginGLTextureView hands the surface to
            // its base class.
            surface.release();
        }
    }

    boolean flag;

    /**
     * Draining before releasing lets frames that arrive before frame() acquires collapse into one
     * wake-up. For example, three frames arriving close together give one permit and one pass.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            flag = !flag;
            mFrameSem.drainPermits();
            mFrameSem.release();
        }
    };

    /**
     * Used by the next startRecord; a recording already running keeps its path.
     */
    public void setOutputPath(String outputPath) {
        this.mOutputPathParent = outputPath;
    }

    public void setLand(boolean land) {
        isLand = land;
    }

    /**
     * Entry point that starts the chain of display view, then render view, then recorder.
     */
    public void initView() {
        add();
    }

    public void release() {
        // Child views are removed only when a render view exists. The display view reference is
        // dropped either way.
        if (mRenderView != null) {
            removeAllViews();
            mRenderView.destroyDrawingCache();
            mRenderView = null;
        }
        if (mShowView != null) {
            mShowView.destroyDrawingCache();
            mShowView = null;
        }
        if (mRecorder != null) {
            mRecorder.release();
        }
    }

    /**
     * Resumes the preview onto the stored display texture. It does nothing before the recorder
     * exists.
     */
    public void startPreview() {
        if (mRecorder != null) {
            mRecorder.startPreview(mShowTexture);
        }
    }

    public void stopPreview() {
        if (mRecorder != null) {
            mRecorder.stopPreview();
        }
    }

    /**
     * Stops the recorder's preview, just as stopPreview does.
     */
    public void clearScreen() {
        if (mRecorder != null) {
            mRecorder.stopPreview();
        }
    }

    /**
     * Does nothing before the recorder exists; in that case the listener is not called.
     */
    public void captureImg(String filePath, RecordImageCaptureListener captureListener) {
        if (mRecorder != null) {
            mRecorder.captureImg(filePath, captureListener);
        }
    }

    /**
     * Stored for the display view, which reads it each time it needs its event handler.
     */
    public void setTouchHandler(ITouchEventHandler window) {
        this.mTouchEventHandler = window;
    }
}

/*
 * Drives a 3D engine inside an XERenderView. prepare checks native libraries through
 * XEngineSOManager and, on success, builds the XE3DEngine and its XEEngineRender, then hands
 * itself to the view, which reports surface events back through the XESurfaceCallback methods. On
 * each frame it paces to the configured frame rate, has the engine draw into an offscreen
 * framebuffer at the render size, and lets a LazyFilter copy that texture to the screen at the
 * view size. bindView and config must come before prepare, and loadScene needs the engine that
 * prepare creates.
 */
package com.dorviria.xeview;

import android.graphics.Point;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.dorviria.KeepInterface;
import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.gl.GLFrameBuffer;
import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.render.IXEInnerRender;
import com.dorviria.render.XEEngineRender;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.somanager.IXEngineSOLoader;
import com.dorviria.xeengine.somanager.XEngineSOManager;

/**
 * Engine调起入口
 */
@KeepPublicMemberInterface
public final class XERenderViewController implements IXERenderViewController, XERenderView.XESurfaceCallback, IXEngineSOLoader.LoaderCallback {
    /**
     * Shared with the view; its mRenderSize may be filled in here from the surface size or changed
     * from script.
     */
    private XEViewConfig mConfig;

    private XERenderView mXERenderView;
    private IXEInnerRender mXeInnerRender;
    private XE3DEngine mXE3DEngine;

    private IXERenderViewController.OnBeforeEngineEndListener mBeforeEngineEndListener;

    private OnPreparedCallback prepareCallback;

    /**
     * Kept so that a value set before the inner render exists is applied when onSuccess creates
     * it.
     */
    private boolean isRenderEnable = true;
    private String mSceneId;

    public void setRenderEnable(boolean enable) {
        this.isRenderEnable = enable;
        if (null != this.mXeInnerRender) {
            this.mXeInnerRender.setRenderEnable(enable);
        }
    }

    public XERenderViewController() {

    }

    public XERenderViewController(XERenderView view) {
        bindView(view);
    }

    @Override
    public void bindView(XERenderView renderView) {
        this.mXERenderView = renderView;
        this.mXERenderView.bindController(this);
    }

    @Override
    public void config(XEViewConfig config) {
        this.mConfig = config;
        // Requires bindView first, since the config is passed straight to the view.
        mXERenderView.config(config);
    }

    @Override
    public void onBeforeEngineEnd(IXERenderViewController.OnBeforeEngineEndListener listener) {
        this.mBeforeEngineEndListener = listener;
    }

    @Override
    public void prepare(OnPreparedCallback callback) {
        prepareCallback = callback;
        // When the libraries are already available the engine is built at once; otherwise the
        // outcome is left to the LoaderCallback methods below.
        boolean isSuccess = XEngineSOManager.check(this);
        if (isSuccess) {
            onSuccess();
        }
    }

    /**
     * 加载场景
     */
    @Override
    public void loadScene(String sceneRootPath) {
        // Appending the current time makes each load a new id, e.g. path "scene" at 12345 ms gives
        // "scene12345"; onDrawFrame passes this id every frame.
        mSceneId = sceneRootPath + System.currentTimeMillis();
        mXE3DEngine.loadSceneWithId(sceneRootPath, mSceneId);
    }

    @Override
    public String getSceneId() {
        return mSceneId;
    }

    /**
     * 获取engine instance
     */
    @Override
    public XE3DEngine getEngine() {
        return mXE3DEngine;
    }

    @Override
    public void captureFrame(String imageFileName, XERenderView.OnFrameCapturedCallback callback) {
        mXERenderView.captureFrame(imageFileName, callback);
    }

    @Override
    public void onResume() {
        if (null != this.mXeInnerRender) {
            // A null inner render means prepare has not finished, so neither the clear flag nor
            // ticking changes.
            needClearColor = true;
            mXeInnerRender.setTickEnable(true);
        }
    }

    @Override
    public void onPause() {
        if (null != this.mXeInnerRender) {
            needClearColor = false;
            mXeInnerRender.setTickEnable(false);
        }
    }

    @Override
    public void pauseRender() {
        // Unlike onPause, the clear flag changes here even before the inner render exists.
        needClearColor = false;
        if (this.mXeInnerRender != null) {
            this.mXeInnerRender.setRenderEnable(false);
        }
    }

    @Override
    public void resumeRender() {
        needClearColor = true;
        if (this.mXeInnerRender != null) {
            this.mXeInnerRender.setRenderEnable(true);
        }
    }

    /**
     * 是否支持touch事件
     */
    @Override
    public void enableTouchMode(boolean enable) {
        mXERenderView.setTouchModeEnable(enable);
    }


    /**
     * Zero until the first surface preparation; while zero, onDestroyed runs from any thread.
     */
    private long mRenderThreadId;
    private GLFrameBuffer mGlFrameBuffer;
    private LazyFilter mLazyFilter;
    /**
     * Colour texture of the offscreen framebuffer, which LazyFilter draws to the screen.
     */
    private int mTextureId;
    private int mViewWidth;
    private int mViewHeight;
    /**
     * When false, the offscreen buffer is not cleared before the engine draws into it.
     */
    private boolean needClearColor = true;

    @Override
    public void onSurfacePrepared() {
        this.mRenderThreadId = Thread.currentThread().getId();
        this.mXeInnerRender.onSurfacePrepared();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        this.mViewWidth = width;
        this.mViewHeight = height;
        // Without a configured render size the engine canvas matches the surface, and that size is
        // stored so onDrawFrame can read it.
        if (null == this.mConfig.mRenderSize) {
            this.mConfig.mRenderSize = new Point(width, height);
            this.mXeInnerRender.onSurfaceChanged(width, height, width, height);
        } else {
            this.mXeInnerRender.onSurfaceChanged(width, height, this.mConfig.mRenderSize.x, this.mConfig.mRenderSize.y);
        }
    }

    private long mLastRenderTime;

    @Override
    public void onDrawFrame() {
        long nowTime = System.currentTimeMillis();
        // At the default 30 fps the step is 1000 / 30 = 33 ms.
        int stepTime = 1000 / (null != mConfig ? mConfig.mFrameRate : 30);


        long sleepTime = stepTime;
        // If the last render was 10 ms ago the thread sleeps 33 - 10 = 23 ms; after 40 ms it does
        // not sleep; any sleep is capped at 500 ms.
        long timeToExecute = nowTime - mLastRenderTime;
        if (timeToExecute > stepTime) {
            sleepTime = 0;
        } else {
            sleepTime = sleepTime - timeToExecute;
        }
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime > 500 ? 500 : sleepTime);

            } catch (InterruptedException e) {
                this.mXE3DEngine.getDirector().getLogger().printStakeTrace(e);
            }
        }
        if (mXERenderView != null) {
            // The timestamp is taken after sleeping, and another render is requested from the view
            // for the next frame.
            mLastRenderTime = System.currentTimeMillis();
            mXERenderView.requestRender();
        }

        int width = mViewWidth;
        int height = mViewHeight;
        // With a config the engine draws at the render size, which can differ from the view size.
        if (null != mConfig) {
            width = mConfig.mRenderSize.x;
            height = mConfig.mRenderSize.y;
        }
        // 1.分配输出的纹理缓存
        if (mGlFrameBuffer == null || isSizeChanged(width, height)) {
            // A size change from script or surface frees the old buffer before a new one is made
            // at the new size.
            if (mGlFrameBuffer != null)
                mGlFrameBuffer.destroyBuffer();
            createFrameBuffer(width, height);
        }
        // Created on the first draw, and again after onDestroyed drops it.
        if (mLazyFilter == null) {
            mLazyFilter = new LazyFilter();
            mLazyFilter.create();
        }
        // If the buffer has no framebuffer handle, the frame is skipped.
        if (mGlFrameBuffer.getFrameBuffer() == null) {
            return;
        }
        // The engine draws into the offscreen framebuffer, not the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mGlFrameBuffer.getFrameBuffer()[0]);
        if (this.needClearColor) {
            GLES20.glClearColor(1, 1, 1, 0.f);
//          清除屏幕和深度缓存
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        // Before any scene is loaded, the engine draws without a scene id.
        if(TextUtils.isEmpty(this.mSceneId)){
            this.mXeInnerRender.onDrawFrame();
        }else {
//每次渲染传入场景id
            this.mXeInnerRender.onDrawFrame(this.mSceneId);
        }

        // The viewport is reset to the view size so the filter stretches the render-size texture
        // over the whole view.
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        //帧到屏幕
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mLazyFilter.draw(mTextureId);

    }

    private boolean isSizeChanged(int width, int height) {
        // Both width and height must match the current buffer for it to be kept.
        return mGlFrameBuffer.getBufferWidth() != width || mGlFrameBuffer.getBufferHeight() != height;
    }

    private void createFrameBuffer(int width, int height) {
        // Built with zero size and then sized by activateFrameBuffer; the output texture id is
        // cached for drawing.
        mGlFrameBuffer = new GLFrameBuffer(0, 0);
        mGlFrameBuffer.activateFrameBuffer(width, height);
        mTextureId = mGlFrameBuffer.getTextureOut()[0];
    }

    @Override
    public void onDestroyed() {
        // Once the render thread is known, calls from any other thread are ignored and release
        // nothing.
        if (Thread.currentThread().getId() != mRenderThreadId && mRenderThreadId != 0) {
            return;
        }
        this.mXeInnerRender.onDestroyed();
        // Nulled so that the next surface makes them again in its own GL context.
        if (mGlFrameBuffer != null)
            mGlFrameBuffer.destroyBuffer();
        mGlFrameBuffer = null;
        if (mLazyFilter != null)
            mLazyFilter.destroy();
        mLazyFilter = null;
    }

    @Override
    public void onSuccess() {
        // The null check means repeated success callbacks build the engine only once.
        if (null == this.mXE3DEngine) {
            String engineTag = this.mConfig.tag;
            if (TextUtils.isEmpty(engineTag)) {
                engineTag = "XERenderViewEngine";
            }
            this.mXE3DEngine = new XE3DEngine(this.mXERenderView.getContext(), engineTag);
            this.mXeInnerRender = new XEEngineRender(this.mXE3DEngine, new OnPreparedCallback() {
                @Override
                public void onPrepared() {
                    // Registers this controller with the script bridge under the name
                    // XERenderViewHandler before telling the caller it is ready.
                    XERenderViewController.this.getEngine().getScriptEngine().getScriptBridge().regist(XERenderViewController.this, "XERenderViewHandler");
                    prepareCallback.onPrepared();
                }

                @Override
                public void onSurfaceChanged(int width, int height) {
                    prepareCallback.onSurfaceChanged(width, height);
                }

                @Override
                public void onDestroyed() {
                    prepareCallback.onDestroyed();
                }
            });

            // Flags and the end listener set before preparation are handed to the new render
            // before init.
            this.mXeInnerRender.setRenderEnable(this.isRenderEnable);
            this.mXeInnerRender.setBeforeEngineEndListener(this.mBeforeEngineEndListener);
            this.mXeInnerRender.init(this.mXERenderView.getContext(), this.mConfig.mRootPath);
            this.mXERenderView.updateSafeArea();
            // The view is given this controller, which implements its surface callback.
            this.mXERenderView.prepare(this);
        }
    }

    @Override
    public void onFailed(String msg) {
        // Failure and progress reach the caller only if it implements OnPreparedListener; a plain
        // OnPreparedCallback drops them.
        if (prepareCallback instanceof OnPreparedListener) {
            ((OnPreparedListener) prepareCallback).onPreparedFailed(msg);
        }
    }

    @Override
    public void onProcess(int progress, double speed) {
        if (prepareCallback instanceof OnPreparedListener) {
            ((OnPreparedListener) prepareCallback).onPreparedProcess(progress, speed);
        }
    }

    /**
     * 脚本设置RenderSize
     */
    @KeepInterface
    public void setRenderSizeFromScript(String size) {
        // Runs on the engine's event queue; "720x1280" gives width 720 and height 1280, a string
        // that does not split into exactly two parts is ignored, and a non-numeric part makes
        // parseInt throw inside the event.
        getEngine().getDirector().queueEvent(() -> {
            String[] strSize = size.split("x");
            if (strSize.length == 2) {
                int width = Integer.parseInt(strSize[0]);
                int height = Integer.parseInt(strSize[1]);
                if (null == mConfig.mRenderSize) {
                    mConfig.mRenderSize = new Point(width, height);
                } else {
                    mConfig.mRenderSize.x = width;
                    mConfig.mRenderSize.y = height;
                }
                // The view size is passed unchanged, so only the engine canvas size changes.
                mXeInnerRender.onSurfaceChanged(mViewWidth, mViewHeight, width, height);
            }
        });
    }

    /**
     * Adds loader failure and progress reports to the basic callback.
     */
    public interface OnPreparedListener extends OnPreparedCallback {
        void onPreparedFailed(String errorMsg);

        void onPreparedProcess(int percent, double speed);
    }

    @Deprecated
    public interface OnPreparedCallback {
        void onPrepared();

        void onSurfaceChanged(int width, int height);

        void onDestroyed();
    }
}

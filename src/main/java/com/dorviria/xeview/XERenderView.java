/*
 * Hosts the engine's GL output in a full-size child, either a GLSurfaceView or a GLTextureView,
 * and forwards that child's surface lifecycle and draw calls to a single XESurfaceCallback. The
 * controller binds itself and passes a config before prepare builds the child; requestRender,
 * queueEvent, onResume and onPause only forward to whichever child exists. After each drawn frame
 * a pending captureFrame request is served. Touches are routed to the engine's XEWindow with a
 * scale. On every size change the display-cutout safe area is measured in view pixels and queued
 * to the director as fractions.
 */
package com.dorviria.xeview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.renderrecorder.media.utils.CaptureImgUtil;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XEWindow;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Native 层渲染 View.
 */
public final class XERenderView extends FrameLayout {

    public static final String TAG = "[XERenderView]";
    private GLSurfaceView mGLSurfaceView;
    private GLTextureView mGLTextureView;
    private XESurfaceCallback mXeSurfaceCallback;
    private IXERenderViewController mController;
    private XEViewConfig mConfig;
    /**
     * Checked in both dispatchTouchEvent and onTouchEvent. setTouchEnable also changes the enabled
     * and focus state, while setTouchModeEnable changes only this flag.
     */
    private boolean isTouchModeEnable = true;
    /**
     * Optional context factories, applied in prepare only when non-null.
     */
    private GLSurfaceView.EGLContextFactory mSurfaceFactory;
    private GLTextureView.EGLContextFactory mTextureFactory;
    /**
     * volatile because captureFrame sets it on the caller's thread while capture reads and clears
     * it inside the draw callback.
     */
    private volatile boolean needCapture = false;
    private OnFrameCapturedCallback mCapturedCallback;
    private String mCaptureFilePath;
    /**
     * Safe rectangle inside this view, in view pixels with the origin at the view's top-left;
     * getNotchParams first resets it to the whole view.
     */
    private float safeX;
    private float safeY;
    private float safeW;
    private float safeH;

    public XERenderView(Context context) {
        this(context, null);
    }

    public XERenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusableInTouchMode(true);
    }

    /**
     * Applies the setting to this view and to whichever GL child exists; a child that prepare has
     * not created yet is skipped.
     */
    public void setTouchEnable(boolean enable){
        this.setEnabled(enable);
        this.setTouchModeEnable(enable);
        this.setFocusableInTouchMode(enable);
        if(mGLSurfaceView != null){
            mGLSurfaceView.setFocusableInTouchMode(enable);
        }
        if(mGLTextureView != null){
            mGLTextureView.setFocusableInTouchMode(enable);
        }
    }

    public void setTouchModeEnable(boolean enable){
        this.isTouchModeEnable = enable;
    }

    public interface XESurfaceCallback {
        void onSurfacePrepared();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();

        void onDestroyed();
    }

    /**
     * Only records the request; the shot is taken after the next frame is drawn. A second call
     * before that frame replaces the path and callback, so only the last request is served.
     */
    void captureFrame(String filePath, OnFrameCapturedCallback callback) {
        this.mCapturedCallback = callback;
        this.mCaptureFilePath = filePath;
        this.needCapture = true;
    }

    @KeepPublicMemberInterface
    public interface OnFrameCapturedCallback {
        void onFrameCaptured(String filePath);
    }

    void bindController(IXERenderViewController controller) {
        this.mController = controller;
    }

    void config(XEViewConfig config) {
        this.mConfig = config;
    }

    /**
     * config must be called first, because mConfig is read here. removeAllViews keeps repeated
     * calls from stacking GL views. RENDER_VIEW_IMPL_SURFACEVIEW selects GLSurfaceView, and any
     * other value selects GLTextureView.
     */
    void prepare(XESurfaceCallback callback) {
        mXeSurfaceCallback = callback;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        removeAllViews();
        if (mConfig.mRenderViewImpl == XEViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW) {
            mGLSurfaceView = new GLSurfaceView(getContext());
            // Requests an OpenGL ES 2 context and an 8-8-8-8 RGBA config with a 16-bit depth
            // buffer and no stencil, the same as the texture branch.
            mGLSurfaceView.setEGLContextClientVersion(2);
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // A translucent format plus setZOrderOnTop puts the surface above the window, so
            // transparent pixels show what lies behind it.
            mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            mGLSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            mGLSurfaceView.setZOrderOnTop(true);
            // GLSurfaceView.Renderer has no destroy callback, so this holder callback is the only
            // source of onDestroyed in this branch.
            mGLSurfaceView.getHolder().addCallback(new GLSurfaceCallback());
            if (null != mSurfaceFactory) {
                mGLSurfaceView.setEGLContextFactory(mSurfaceFactory);
            }
            mGLSurfaceView.setRenderer(new GLSurfaceRender());
            addView(mGLSurfaceView, layoutParams);

        } else {
            mGLTextureView = new GLTextureView(getContext());
            mGLTextureView.setEGLContextClientVersion(2);
            mGLTextureView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // Non-opaque so the texture's transparent pixels blend with the views behind it.
            mGLTextureView.setOpaque(false);
            if (null != mTextureFactory) {
                mGLTextureView.setEGLContextFactory(mTextureFactory);
            }
            mGLTextureView.setRenderer(new GLTextureRender());
            addView(mGLTextureView, layoutParams);
        }
    }

    public void requestRender() {
        // Before prepare both children are null, so this method and the three forwarding methods
        // below do nothing.
        if (null != mGLSurfaceView) {
            mGLSurfaceView.requestRender();
        }
        if (null != mGLTextureView) {
            mGLTextureView.requestRender();
        }
    }

    public void queueEvent(Runnable runnable) {
        // A runnable queued before prepare is dropped rather than held for later.
        if (null != mGLSurfaceView) {
            mGLSurfaceView.queueEvent(runnable);
        }
        if (null != mGLTextureView) {
            mGLTextureView.queueEvent(runnable);
        }
    }

    public void onResume() {
        if (null != mGLSurfaceView) {
            mGLSurfaceView.onResume();
        }
        if (null != mGLTextureView) {
            mGLTextureView.onResume();
        }
    }

    public void onPause() {
        if (null != mGLSurfaceView) {
            mGLSurfaceView.onPause();
        }
        if (null != mGLTextureView) {
            mGLTextureView.onPause();
        }
    }

    private void capture() {
        // Runs inside the draw callback right after the frame, using the view size. Clearing the
        // flag first means one request yields one shot, even if another frame is drawn before the
        // async shot finishes.
        if (needCapture) {
            needCapture = false;
            // The shot is reported to the callback of its own request, with the path it was
            // written to.
            final OnFrameCapturedCallback callback = mCapturedCallback;
            CaptureImgUtil.shotScreenAsync(mCaptureFilePath, getWidth(), getHeight(), new CaptureImgUtil.OnCapturedListenener() {
                @Override
                public void onCaptured(String path) {
                    if (null != callback) {
                        callback.onFrameCaptured(path);
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false without calling super keeps the event from this view and its GL child;
        // an unconsumed ACTION_DOWN also means the rest of that gesture is not delivered here.
        if(!isTouchModeEnable){
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isTouchModeEnable){
            return false;
        }

        // With no controller or engine yet the touch stays unconsumed, so other views can take the
        // gesture.
        if(null == mController){
            return false;
        }

        XE3DEngine engine = mController.getEngine();
        if (null == engine) {
            return false;
        }

        XEWindow window = engine.getWindow();
        // With an engine but no window the event is consumed and dropped, which keeps the gesture
        // on this view.
        if (null == window) {
            return true;
        }

        // A configured render size sets the scale to render size / view size. Example: render
        // 720x1280 in a 1080x1920 view gives about 0.667 on each axis, so a touch at (540, 960)
        // maps to (360, 640).
        if (null != mConfig && null != mConfig.mRenderSize) {
            Point point = mConfig.mRenderSize;
            float x = (float) point.x / getWidth();
            float y = (float) point.y / getHeight();

            window.handleTouchEvent(event, x, y);
            return true;
        }

        // Otherwise XEWindow derives the scale from this view's size against the native window
        // size.
        window.handleTouchEvent(event, this);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Measures the safe area first and then sends it; invalidate requests a redraw of this
        // layout.
        getNotchParams();
        updateSafeArea();
        invalidate();
    }

    /**
     * Keeps the whole-view default when the API level is below 28, where DisplayCutout does not
     * exist, when there is no cutout, or when the real screen size is unknown because the context
     * is not an Activity.
     */
    private void getNotchParams() {
        safeY = 0f;
        safeX = 0f;
        safeW = getWidth();
        safeH = getHeight();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final DisplayCutout displayCutout = getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            return;
        }
        List<Rect> displayCutoutRects = displayCutout.getBoundingRects();
        if (displayCutoutRects == null || displayCutoutRects.size() == 0) {
            return;
        }
        int W = 0, H = 0;
        if (getContext() instanceof Activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            H = metrics.heightPixels;
            W = metrics.widthPixels;
        }
        if (H == 0 || W == 0) {
            return;
        }
        int[] viewCoords = new int[2];
        // Cutout insets are measured from the screen edges, so the view's on-screen position turns
        // them into view-relative values.
        getLocationOnScreen(viewCoords);
        int x = viewCoords[0];
        int y = viewCoords[1];
        int endX = x + getWidth();
        int endY = y + getHeight();
        // Each inset is reduced by how far the view already sits from that screen edge. Example: a
        // top inset of 80 with the view at y=0 gives safeY=80; with the view at y=100 it gives 0.
        safeX = displayCutout.getSafeInsetLeft() <= x ? 0f : displayCutout.getSafeInsetLeft() - x;
        safeY = displayCutout.getSafeInsetTop() <= y ? 0f : displayCutout.getSafeInsetTop() - y;
        // When the view reaches past W or H minus the inset, that overlap is cut off, along with
        // the left or top offset. Example: screen width 1080, right inset 100, view at x=0 with
        // width 1080 gives endX 1080 > 980, so safeW = 1080 - 100 - 0 = 980.
        safeW = endX <= W - displayCutout.getSafeInsetRight() ? getWidth() - safeX : getWidth() - (endX - (W - displayCutout.getSafeInsetRight())) - safeX;
        safeH = endY <= H - displayCutout.getSafeInsetBottom() ? getHeight() - safeY : getHeight() - (endY - (H - displayCutout.getSafeInsetBottom())) - safeY;

    }

    void updateSafeArea() {
        // Nothing is sent for a zero-size safe area or for one equal to the whole view, so in
        // those cases the engine keeps whatever area it last received.
        if (0f == safeW || 0f == safeH) {
            return;
        }
        if (safeX == 0f && safeY == 0f && safeW == getWidth() && safeH == getHeight()) {
            return;
        }
        XE3DEngine engine = mController.getEngine();
        if (null != engine) {
            final XEDirector director = engine.getDirector();
            // Values are sent as fractions of the view size; for example safeY 80 and safeH 1840
            // in a 1920-high view give about 0.042 and 0.958. The lambda reads the fields and the
            // view size when it runs, not when it is queued.
            director.queueEvent(() ->
                    director.updateSafeArea(
                            safeX / getWidth(),
                            safeY / getHeight(),
                            safeW / getWidth(),
                            safeH / getHeight())
            );
        }
    }

    /**
     * GLSurfaceView calls these methods on its render thread; each one does nothing until prepare
     * has supplied a callback.
     */
    private class GLSurfaceRender implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onSurfacePrepared();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int w, int h) {
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onSurfaceChanged(w, h);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onDrawFrame();
                // Capture follows the engine's draw so the shot includes the frame just rendered;
                // with no callback set, no capture is taken either.
                capture();
            }
        }
    }

    private class GLSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // SurfaceHolder callbacks run on the UI thread, unlike the renderer methods above.
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onDestroyed();
            }
        }
    }

    private class GLTextureRender implements GLTextureView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onSurfacePrepared();
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onSurfaceChanged(width, height);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The alpha change is posted to the view's message queue instead of being made inside
            // the draw callback; once alpha reaches 1.0 this check does nothing on later frames.
            if (mGLTextureView.getAlpha() < 1.0f) {
                mGLTextureView.post(new Runnable() {
                    @Override
                    public void run() {
                        mGLTextureView.setAlpha(1.0f);
                    }
                });
            }
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onDrawFrame();
                capture();
            }
        }

        @Override
        public void onDestroyed() {
            if (null != mXeSurfaceCallback) {
                mXeSurfaceCallback.onDestroyed();
            }
        }
    }
}

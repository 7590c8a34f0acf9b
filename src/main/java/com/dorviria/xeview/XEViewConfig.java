/*
 * Holds the settings read by XERenderViewController and the view as plain public fields: view
 * implementation, resource root, frame rate, optional render size and engine tag.
 */
package com.dorviria.xeview;

import android.graphics.Point;

/**
 * Engine配置表
 */
public final class XEViewConfig {


    /**
     * view实现类型的枚举值
     */
    public static final int RENDER_VIEW_IMPL_SURFACEVIEW = 0;
    public static final int RENDER_VIEW_IMPL_TEXTUREVIEW = 1;

    public int mRenderViewImpl;

    public String mRootPath;

    /**
     * Frames per second; the controller aims for 1000 / mFrameRate ms between frames.
     */
    public int mFrameRate = 30;

    //可指定引擎画布尺寸，再拉伸为目标尺寸
    public android.graphics.Point mRenderSize;

    /**
     * When empty, the controller names the engine XERenderViewEngine.
     */
    public String tag;

    /**
     * Unlike the constructor, which leaves mRenderViewImpl at 0 (SurfaceView), this picks
     * TextureView.
     */
    public static XEViewConfig obtain() {
        XEViewConfig config = new XEViewConfig();
        config.mRenderViewImpl = RENDER_VIEW_IMPL_TEXTUREVIEW;
        config.mFrameRate = 30;
        return config;
    }

    @Override
    public String toString() {
        return "XEViewConfig{" +
                "mRenderViewImpl=" + mRenderViewImpl +
                ", mRootPath='" + mRootPath + '\'' +
                ", mFrameRate=" + mFrameRate +
                ", mRenderSize=" + mRenderSize +
                ", tag=" + tag +
                '}';
    }
}

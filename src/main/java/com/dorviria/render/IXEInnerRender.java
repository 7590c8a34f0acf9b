package com.dorviria.render;

import android.content.Context;

import com.dorviria.KeepInterface;
import com.dorviria.xeview.IXERenderViewController;

/**
 * XEEngineRender starts the engine on the first onSurfaceChanged, not in onSurfacePrepared,
 * because it needs the render size.
 */
@KeepInterface
public interface IXEInnerRender {

    /**
     * 初始化构造参数信息
     *
     * @param context 应用
     * @param rootPath 根路径
     * */
    void init(Context context, String rootPath);

    /**
     * 引擎生命周期之前结束回调接口
     *
     * @see IXERenderViewController.OnBeforeEngineEndListener
     *
     * */
    void setBeforeEngineEndListener(IXERenderViewController.OnBeforeEngineEndListener listener);

    /** surface OK */
    void onSurfacePrepared();

    /** surface size changed*/
    void onSurfaceChanged(int viewWidth, int viewHeight, int renderWidth, int renderHeight);

    /**
     * surfaceRenderer will set a event loop
     * engineDrawFrame bind a render
     * */
    void onDrawFrame();

    /**
     * surfaceRenderer will set a event loop
     */
    void onDrawFrame(String sceneId);

    /** surface render end */
    void onDestroyed();

    /** set render visible */
    void setRenderEnable(boolean visible) ;

    /** set engine tick */
    void setTickEnable(boolean enable);
}

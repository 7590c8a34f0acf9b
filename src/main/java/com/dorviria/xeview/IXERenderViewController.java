package com.dorviria.xeview;

import com.dorviria.xeengine.XE3DEngine;

/**
 * XERenderView 控制器接口.
 */
public interface IXERenderViewController {

    /**
     * 绑住 RenderView.
     */
    void bindView(XERenderView view);

    /**
     * 配置 Controller.
     */
    void config(XEViewConfig config);

    /**
     * 在将要结束 XEngine 时回调 OnBeforeEngineEndListener.
     */
    void onBeforeEngineEnd(OnBeforeEngineEndListener listener);

    /**
     * 准备工作.
     *
     * @param callback - 准备完成的回调.
     */
    void prepare(XERenderViewController.OnPreparedCallback callback);

    /**
     * 加载场景.
     *
     * @param sceneName 场景名
     */
    void loadScene(String sceneName);

    /**
     * 获取场景 Id.
     */
    String getSceneId();

    /**
     * 获取当前绑定的 XE3DEngine 对象.
     *
     * @return - XE3DEngine 对象
     */
    XE3DEngine getEngine();

    /**
     * 捕捉当前帧数据.
     *
     * @param filePath 捕捉后文件路径
     */
    void captureFrame(String filePath, XERenderView.OnFrameCapturedCallback callback);

    /**
     * Lifecycle pair, declared separately from pauseRender and resumeRender below.
     */
    void onResume();

    void onPause();

    /**
     * Render-only pause and resume, kept apart from the lifecycle pair above.
     */
    void pauseRender();

    void resumeRender();

    /**
     * 设置 RenderView 是否允许接收触摸事件.
     *
     * @param enable true 允许，false 不允许
     */
    void enableTouchMode(boolean enable);

    /**
     * Listener interface called before the engine ends.
     */
    interface OnBeforeEngineEndListener {
        /**
         * Called before the engine ends.
         */
        void onBeforeEngineEnd();
    }
}

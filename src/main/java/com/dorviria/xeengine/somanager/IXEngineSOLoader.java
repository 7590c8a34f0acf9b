/*
 * Contract for checking the native libraries the engine depends on. checkEngineSO's return value
 * says whether loading starts, and LoaderCallback reports progress, success or failure.
 */
package com.dorviria.xeengine.somanager;

public interface IXEngineSOLoader {
    /**
     * 检测切加载引擎所依赖的so。如果需要角色so或着需要单独加载so，继承IXEngineSOLoader加载
     *
     * @param listener 加载回调
     * @return 返回是否立即要加载监听。true,立即执行加载,false，立即不需要加载so，则不会调用callback.
     */
    boolean checkEngineSO(LoaderCallback listener);

    interface LoaderCallback {
        void onSuccess();

        void onFailed(String errorMsg);

        void onProcess(int currentStep, double progress);
    }
}

package com.dorviria.xeengine.xnative;

/**
 * A script runner backed by native state, whose handle is exposed through getNative.
 */
public interface XEScriptEngine {

    long getNative();

    void clearNative();

    /**
     * 设置密钥
     * @param secretKey 密钥
     */
    void setSecretKey(String secretKey);

    /**
     * 执行脚本
     * @param scriptData 脚本数据
     */
    void executeScriptString(String scriptData);

    /**
     * 执行脚本
     * @param path 脚本路径
     */
    void executeScriptFile(String path);

    /**
     * 开始游戏脚本
     */
    void startGameScriptFile(String path);

    /**
     * 清理脚本栈
     */
    void cleanStack();
}

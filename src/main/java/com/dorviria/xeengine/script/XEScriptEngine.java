/*
 * Declares a script engine contract. Modules register through a callback that receives the engine
 * as a long handle, and scripts run from files or strings. A ScriptBridge is exposed for named
 * calls.
 */
package com.dorviria.xeengine.script;

public interface XEScriptEngine {
    void registerModule(XEScriptEngineRegister register);

    void cleanStack();

    void startGameScriptFile(final String fileName);

    void startGameScriptFile(final String fileName, final String reserve);

    void resetEngineLibraryPathAndStartGameScriptFile(final String libraryPath, final String scriptPath);

    void resetEngineLibraryPathAndStartGameScriptFile(final String libraryPath, final String scriptPath, final String data);

    void executeScriptFile(final String fileName);

    void executeScriptString(final String script);

    void setSecretKey(final String secretKey);

    long getNative();

    void release();

    ScriptBridge getScriptBridge();

    interface XEScriptEngineRegister {
        void register(long engine);
    }
}

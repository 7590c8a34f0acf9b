/*
 * Declares a string-based bridge that registers objects by name and dispatches calls carrying JSON
 * info, a function name and parameters.
 */
package com.dorviria.xeengine.script;

public interface ScriptBridge {
    void regist(Object obj, String name);
    void unregist(final String name);
    void unregistAll();

    String call(final String jsonInfo, final String funcname, final String params);

    interface Callback {
        void call(final String retjson);
    }
}

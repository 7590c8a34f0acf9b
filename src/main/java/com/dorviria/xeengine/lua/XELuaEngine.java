/*
 * Each call checks the native pointer and forwards it with its arguments, so calls made after
 * release are skipped without error. Java objects that scripts may reach live in a name-keyed map
 * inside Bridge. The script side calls back through call, which looks up the object and then a
 * public one-String method on it by reflection. Library-path resets go to the director before the
 * script starts.
 */
package com.dorviria.xeengine.lua;

import android.util.Log;

import com.dorviria.xeengine.script.ScriptBridge;
import com.dorviria.xeengine.script.XEScriptEngine;
import com.dorviria.xeengine.xnative.XEDirector;
import com.dorviria.xeengine.xnative.XEJNC;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java side of the director's Lua engine. Calls go to native code on the caller's thread; they do
 * nothing once the engine is released.
 */
public final class XELuaEngine extends XEJNC implements XEScriptEngine {
    private static final String TAG = "XELuaEngine";

    private final XEDirector mDirector;
    private final ScriptBridge mScriptBridge = new Bridge();

    public XELuaEngine(XEDirector director, long pointer) {
        super(pointer);
        mDirector = director;
    }

    @Override
    public void registerModule(XEScriptEngineRegister register) {
        // The register gets the raw handle; skipping at 0 keeps module code from ever seeing a
        // released engine.
        if (!nativePointerIsNull()) {
            register.register(getNative());
        }
    }

    @Override
    public void cleanStack() {
        if (!nativePointerIsNull()) {
            nativeCleanStack(getPointer());
        }
    }

    @Override
    public void startGameScriptFile(String fileName) {
        // The one-argument form passes a null reserve.
        startGameScriptFile(fileName, null);
    }

    @Override
    public void startGameScriptFile(String fileName, String reserve) {
        if (!nativePointerIsNull()) {
            nativeStartGameScriptFile(getPointer(), fileName, reserve);
        }
    }

    @Override
    public void resetEngineLibraryPathAndStartGameScriptFile(String libraryPath, String scriptPath) {
        resetEngineLibraryPathAndStartGameScriptFile(libraryPath, scriptPath, null);
    }

    @Override
    public void resetEngineLibraryPathAndStartGameScriptFile(String libraryPath, String scriptPath, String data) {
        // The director's library path changes even when this engine is released, since only the
        // start step checks the pointer.
        mDirector.setLibraryPath(libraryPath);
        startGameScriptFile(scriptPath, data);
    }

    @Override
    public void executeScriptFile(String fileName) {
        if (!nativePointerIsNull()) {
            nativeExecuteScriptFile(getPointer(), fileName);
        }
    }

    @Override
    public void executeScriptString(String script) {
        if (!nativePointerIsNull()) {
            nativeExecuteScriptString(getPointer(), script);
        }
    }

    @Override
    public void setSecretKey(String secretKey) {
        if (!nativePointerIsNull()) {
            nativeSetSecretKey(getPointer(), secretKey);
        }
    }

    /**
     * The handle of the native script engine, 0 once released.
     */
    @Override
    public long getNative() {
        return getPointer();
    }

    @Override
    public ScriptBridge getScriptBridge() {
        return mScriptBridge;
    }

    private native void nativeCleanStack(long pointer);

    private native void nativeStartGameScriptFile(long pointer, String fileName, String reserve);

    private native void nativeExecuteScriptFile(long pointer, String fileName);

    private native void nativeExecuteScriptString(long pointer, String script);

    private native void nativeSetSecretKey(long pointer, String secretKey);

    /**
     * Objects registered by name for the script side, which reaches them through call.
     */
    private static final class Bridge implements ScriptBridge {
        /**
         * A concurrent map lets objects be registered on one thread while scripts call on another;
         * it throws NullPointerException for a null name or object.
         */
        private final Map<String, Object> mObjects = new ConcurrentHashMap<>();

        @Override
        public void regist(Object obj, String name) {
            mObjects.put(name, obj);
        }

        @Override
        public void unregist(String name) {
            mObjects.remove(name);
        }

        @Override
        public void unregistAll() {
            mObjects.clear();
        }

        /**
         * Calls funcname(params) on the object registered under jsonInfo's "name". Gives the
         * result as a string, or null for a void method, an unknown name or a failed call.
         */
        @Override
        public String call(String jsonInfo, String funcname, String params) {
            try {
                // A jsonInfo that is not a JSON object throws JSONException, which is logged
                // below, and null is returned.
                Object target = mObjects.get(new JSONObject(jsonInfo).optString("name"));
                if (target == null) {
                    return null;
                }
                // getMethod finds only public methods, inherited ones included, taking exactly one
                // String. For example, a public String greet(String) matches funcname "greet". A
                // method taking Object, or a private one, throws NoSuchMethodException, which is
                // logged and gives null.
                Method method = target.getClass().getMethod(funcname, String.class);
                Object result = method.invoke(target, params);
                // Non-String results become text through String.valueOf, so an Integer 5 is
                // returned as "5".
                return result == null ? null : String.valueOf(result);
            } catch (JSONException | ReflectiveOperationException e) {
                Log.e(TAG, "call " + funcname + " failed: " + e);
                return null;
            }
        }
    }
}

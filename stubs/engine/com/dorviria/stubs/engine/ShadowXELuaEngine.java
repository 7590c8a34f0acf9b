/*
 * Scripts are recorded in call order under the prefix of the call that gave them; stack cleans are
 * only counted.
 */
package com.dorviria.stubs.engine;

import com.dorviria.xeengine.lua.XELuaEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XELuaEngine's native methods: the director keeps the scripts it is given; none is
 * run (see XEngineStandIn).
 */
@Implements(value = XELuaEngine.class, isInAndroidSdk = false)
public class ShadowXELuaEngine {


    @Implementation
    protected void nativeCleanStack(long pointer) {
        XEngineStandIn.of(pointer).stackCleans++;
    }

    @Implementation
    protected void nativeStartGameScriptFile(long pointer, String fileName, String reserve) {
        XEngineStandIn.of(pointer).scripts.add("game:" + fileName);
    }

    @Implementation
    protected void nativeExecuteScriptFile(long pointer, String fileName) {
        XEngineStandIn.of(pointer).scripts.add("file:" + fileName);
    }

    @Implementation
    protected void nativeExecuteScriptString(long pointer, String script) {
        XEngineStandIn.of(pointer).scripts.add("string:" + script);
    }

    @Implementation
    protected void nativeSetSecretKey(long pointer, String secretKey) {
        XEngineStandIn.of(pointer).secretKey = secretKey;
    }
}

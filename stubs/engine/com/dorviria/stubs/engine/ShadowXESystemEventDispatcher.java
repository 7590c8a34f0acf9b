/*
 * Each call appends its name, so the list keeps call order and repeats.
 */
package com.dorviria.stubs.engine;

import com.dorviria.xeengine.xnative.XESystemEventDispatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XESystemEventDispatcher's native methods: the director keeps the lifecycle calls in
 * order (see XEngineStandIn).
 */
@Implements(value = XESystemEventDispatcher.class, isInAndroidSdk = false)
public class ShadowXESystemEventDispatcher {

    private static void call(long pointer, String event) {
        XEngineStandIn.of(pointer).lifecycle.add(event);
    }

    @Implementation
    protected void nativeCallStart(long pointer) {
        call(pointer, "start");
    }

    @Implementation
    protected void nativeCallResume(long pointer) {
        call(pointer, "resume");
    }

    @Implementation
    protected void nativeCallPause(long pointer) {
        call(pointer, "pause");
    }

    @Implementation
    protected void nativeCallEnd(long pointer) {
        call(pointer, "end");
    }
}

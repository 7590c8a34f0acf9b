package com.dorviria.stubs.engine;

import com.dorviria.xeengine.xnative.XEWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XEWindow's native methods: the window has the director's size and keeps the
 * touches it gets (see XEngineStandIn).
 */
@Implements(value = XEWindow.class, isInAndroidSdk = false)
public class ShadowXEWindow {

    private static void touch(long directorPointer, String phase, int num, int[] ids, float[] xs, float[] ys) {
        XEngineStandIn.of(directorPointer).touches.add(new XEngineStandIn.Touch(phase, num, ids, xs, ys));
    }

    @Implementation
    protected int nativeGetWidth(long pointer) {
        return XEngineStandIn.of(pointer).width;
    }

    @Implementation
    protected int nativeGetHeight(long pointer) {
        return XEngineStandIn.of(pointer).height;
    }

    @Implementation
    protected void nativeHandleTouchesBegin(long pointer, int num, int[] ids, float[] xs, float[] ys) {
        touch(pointer, "begin", num, ids, xs, ys);
    }

    @Implementation
    protected void nativeHandleTouchesMove(long pointer, int num, int[] ids, float[] xs, float[] ys) {
        touch(pointer, "move", num, ids, xs, ys);
    }

    @Implementation
    protected void nativeHandleTouchesEnd(long pointer, int num, int[] ids, float[] xs, float[] ys) {
        touch(pointer, "end", num, ids, xs, ys);
    }

    @Implementation
    protected void nativeHandleTouchesCancel(long pointer, int num, int[] ids, float[] xs, float[] ys) {
        touch(pointer, "cancel", num, ids, xs, ys);
    }
}

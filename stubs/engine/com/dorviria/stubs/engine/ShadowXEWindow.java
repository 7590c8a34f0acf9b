/*
 * Every touch phase is recorded, copying only the first num entries of each array; a begin whose
 * first point lies inside the director's width and height also runs a hit test through XEARCore
 * methods called by reflection.
 */
package com.dorviria.stubs.engine;

import com.dorviria.xeengine.xnative.XEWindow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for XEWindow's native methods: the window has the director's size, keeps the touches
 * it gets and answers hit tests through XEARCore (see XEngineStandIn).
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

    /**
     * A touch that begins in the window asks XEARCore for hit poses, once its listener is set.
     */
    @Implementation
    protected void nativeHandleTouchesBegin(long pointer, int num, int[] ids, float[] xs, float[] ys) {
        touch(pointer, "begin", num, ids, xs, ys);
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        Object hitTester = director.hitTester;
        float x = xs[0];
        float y = ys[0];
        if (hitTester != null && x >= 0 && y >= 0 && x < director.width && y < director.height) {
            float[] poses = ReflectionHelpers.callInstanceMethod(hitTester, "setHitPose",
                    ClassParameter.from(float.class, x), ClassParameter.from(float.class, y));
            int length = ReflectionHelpers.callInstanceMethod(hitTester, "getHitTestLen");
            double[] hitIds = ReflectionHelpers.callInstanceMethod(hitTester, "getHitTestIds");
            director.hitTests.add(new XEngineStandIn.HitTest(x, y, poses, length, hitIds));
        }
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

package com.dorviria.stubs.engine;

import com.dorviria.xeengine.xnative.XEGlobalEventDispater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XEGlobalEventDispater's native methods: the engine keeps the last accelerometer
 * reading and the last orientation (XEngineStandIn.acceleration and orientation).
 */
@Implements(value = XEGlobalEventDispater.class, isInAndroidSdk = false)
public class ShadowXEGlobalEventDispater {

    @Implementation
    protected static void nativeSetSensor(float x, float y, float z, long timeStamp) {
        XEngineStandIn.acceleration = new float[]{x, y, z};
    }

    @Implementation
    protected static void nativeSetSensor(float w, float x, float y, float z) {
        XEngineStandIn.orientation = new float[]{w, x, y, z};
    }
}

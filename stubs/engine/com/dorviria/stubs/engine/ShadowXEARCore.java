package com.dorviria.stubs.engine;

import com.dorviria.xeengine.xnative.XEARCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for XEARCore's native methods: the director keeps the AR data, and once the listener
 * is set, beginning touches ask this XEARCore for hit poses (see ShadowXEWindow).
 */
@Implements(value = XEARCore.class, isInAndroidSdk = false)
public class ShadowXEARCore {
    @RealObject
    private XEARCore realCore;

    @Implementation
    protected void nProjection(long pointer, float[] projections) {
        XEngineStandIn.of(pointer).projections = projections.clone();
    }

    @Implementation
    protected void nCameraViewMatrix(long pointer, float[] matrixs) {
        XEngineStandIn.of(pointer).cameraView = matrixs.clone();
    }

    @Implementation
    protected void nSetListener(long pointer) {
        XEngineStandIn.of(pointer).hitTester = realCore;
    }

    @Implementation
    protected void nSetAnchorList(long pointer, float[] anchors, double[] anchorIds) {
        XEngineStandIn.Director director = XEngineStandIn.of(pointer);
        director.anchors = anchors.clone();
        director.anchorIds = anchorIds == null ? null : anchorIds.clone();
    }
}

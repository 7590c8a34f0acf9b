/*
 * Faces are built in a static map keyed by handles counted up from 1 and shared by all directors;
 * nativeSetFaces moves the listed faces out of that map in the given order, so a handle already
 * moved or never made adds a null entry. A setter given an unknown handle throws a
 * NullPointerException.
 */
package com.dorviria.stubs.engine;

import com.dorviria.xeengine.bean.XEFaceInfo;
import com.dorviria.xeengine.xnative.XEFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XEFace's native methods: nativeSetType starts a face (kept as an XEFaceInfo) under
 * a new handle, each setter fills it and hands the handle back, and nativeSetFaces sets the engine's faces
 * (XEngineStandIn.faces); null clears them.
 */
@Implements(value = XEFace.class, isInAndroidSdk = false)
public class ShadowXEFace {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, XEFaceInfo> sBuilding = new ConcurrentHashMap<>();

    private static XEFaceInfo face(long pre) {
        return sBuilding.get(pre);
    }

    @Implementation
    protected static long nativeSetType(int meType) {
        XEFaceInfo face = new XEFaceInfo();
        face.meType = meType;
        long handle = sNextHandle.getAndIncrement();
        sBuilding.put(handle, face);
        return handle;
    }

    @Implementation
    protected static long nativeSetTrackId(long pre, int trackId) {
        face(pre).trackId = trackId;
        return pre;
    }

    @Implementation
    protected static long nativeSetEuler(long pre, float pitch, float yaw, float roll) {
        XEFaceInfo face = face(pre);
        face.pitch = pitch;
        face.yaw = yaw;
        face.roll = roll;
        return pre;
    }

    @Implementation
    protected static long nativeBounds(long pre, float x, float y, float width, float height) {
        face(pre).faceBounds = new float[]{x, y, width, height};
        return pre;
    }

    @Implementation
    protected static long native96LandMarks(long pre, float[] landMarks) {
        face(pre).landmarks96 = landMarks.clone();
        return pre;
    }

    @Implementation
    protected static long native137LandMarks(long pre, float[] landMarks) {
        face(pre).landmarks137 = landMarks.clone();
        return pre;
    }

    @Implementation
    protected static long nativEexpression(long pre, int expression) {
        face(pre).expression = expression;
        return pre;
    }

    @Implementation
    protected static long nativeCameraMatrix(long pre, float[] matrix) {
        face(pre).cameraMatrix = matrix.clone();
        return pre;
    }

    @Implementation
    protected static long nativeRotationMatrix(long pre, float[] matrix) {
        face(pre).rotationMatrix = matrix.clone();
        return pre;
    }

    @Implementation
    protected static long nativeRotationVector(long pre, float x, float y, float z) {
        face(pre).rotationVector = new float[]{x, y, z};
        return pre;
    }

    @Implementation
    protected static long nativeTranslationVector(long pre, float x, float y, float z) {
        face(pre).translationVector = new float[]{x, y, z};
        return pre;
    }

    @Implementation
    protected static long nativeProjectionMatrix(long pre, float[] matrix) {
        face(pre).projectionMatrix = matrix.clone();
        return pre;
    }

    @Implementation
    protected static long nativeModelViewMatrix(long pre, float[] matrix) {
        face(pre).modelViewMatrix = matrix.clone();
        return pre;
    }

    @Implementation
    protected static long nativeFacerigStates(long pre, float[] states) {
        face(pre).facerigStates = states.clone();
        return pre;
    }

    @Implementation
    protected static void nativeSetFaces(long[] items) {
        if (items == null) {
            XEngineStandIn.faces = Collections.emptyList();
            XEngineStandIn.faceClears++;
            return;
        }
        List<XEFaceInfo> faces = new ArrayList<>();
        for (long item : items) {
            faces.add(sBuilding.remove(item));
        }
        XEngineStandIn.faces = faces;
    }
}

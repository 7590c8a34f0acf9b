/*
 * Forwards per-frame face-tracking results to native code, and separately tracks whether the mouth
 * is open or closed from 68 landmark points. setFaceInfo builds one long per face by chaining
 * native setters, then queues nativeSetFaces with those values through the engine's queueEvent.
 * Each setter takes the previous call's long and returns the next one. A null or empty list queues
 * nativeSetFaces(null) once, and hasFaceLost blocks repeats until faces return. updateMouthState
 * reads and updates the static mouthOpenState across calls.
 */
package com.dorviria.xeengine.xnative;

import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.XEFaceInfo;

import java.util.List;

public final class XEFace {

    /**
     * 张嘴
     */
    private static final int STATE_OPEN = 1;
    /**
     * 闭嘴
     */
    private static final int STATE_CLOSE = 2;
    /**
     * 人脸左侧Index
     */
    private static int INDEX_FACE_LEFT = 0;
    /**
     * 人脸右侧Index
     */
    private static int INDEX_FACE_RIGHT = 16;
    /**
     * 嘴上Index
     */
    private static int INDEX_MOUTH_UP = 62;
    /**
     * 嘴下Index
     */
    private static int INDEX_MOUTH_DOWN = 66;
    /**
     * 嘴当前状态
     */
    private static int mouthOpenState = STATE_CLOSE;
    /**
     * 点的总个数
     */
    private static final int POINTS_LENGTH = 68;

    /**
     * 是否已经丢失人脸信息
     */
    public static boolean hasFaceLost = false;

    /**
     * 设置人脸信息
     *
     * @param xeFaceInfos 人脸数据
     */
    public static void setFaceInfo(List<XEFaceInfo> xeFaceInfos) {
        // Returns before any flag change when the engine is not running, so a face loss seen at
        // that point is not recorded.
        if (!XE3DEngine.getInstance().isRunning()) {
            return;
        }

        if (xeFaceInfos == null || xeFaceInfos.isEmpty()) {
            // Only the first empty frame after faces were present queues the null update. Later
            // empty frames return early until a non-empty list clears the flag.
            if (!hasFaceLost) {
                hasFaceLost = true;
                XE3DEngine.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeSetFaces(null);
                    }
                });
            }
            return;
        }

        int num = xeFaceInfos.size();
        final long[] pres = new long[num];
        for (int i = 0; i < num; i++) {
            XEFaceInfo info = xeFaceInfos.get(i);
            // nativeSetType starts the chain, and every later setter's result replaces pre. The
            // final value therefore reflects all fields set for this face.
            long pre = nativeSetType(info.meType);
            pre = nativeSetTrackId(pre, info.trackId);
            pre = nativeSetEuler(pre, info.pitch, info.yaw, info.roll);
            float[] faceBounds = info.faceBounds;
            if (faceBounds != null) {
                // Bounds are passed as x, y, width and height from the first four entries. Shorter
                // arrays skip the call.
                if (faceBounds.length >= 4)
                    pre = nativeBounds(pre, faceBounds[0], faceBounds[1], faceBounds[2], faceBounds[3]);
            }
            if (info.landmarks96 != null && info.landmarks96.length > 0) {
                pre = native96LandMarks(pre, info.landmarks96);
            }
            if (info.landmarks137 != null && info.landmarks137.length > 0) {
                pre = native137LandMarks(pre, info.landmarks137);
            }
            pre = nativEexpression(pre, info.expression);
            // Matrices are forwarded only when they hold enough values: 9 for the 3x3 camera and
            // rotation matrices, and 16 for the projection and model-view matrices.
            if (info.cameraMatrix != null && info.cameraMatrix.length >= 9) {
                pre = nativeCameraMatrix(pre, info.cameraMatrix);
            }
            if (info.rotationMatrix != null && info.rotationMatrix.length >= 9) {
                pre = nativeRotationMatrix(pre, info.rotationMatrix);
            }
            float[] rotationVector = info.rotationVector;
            if (rotationVector != null) {
                pre = nativeRotationVector(pre, rotationVector[0], rotationVector[1], rotationVector[2]);
            }
            float[] translationVector = info.translationVector;
            if (translationVector != null) {
                pre = nativeTranslationVector(pre, translationVector[0], translationVector[1], translationVector[2]);
            }
            if (info.projectionMatrix != null && info.projectionMatrix.length >= 16) {
                pre = nativeProjectionMatrix(pre, info.projectionMatrix);
            }
            if (info.modelViewMatrix != null && info.modelViewMatrix.length >= 16) {
                pre = nativeModelViewMatrix(pre, info.modelViewMatrix);
            }
            // facerigStates is forwarded only with at least 36 values.
            if (info.facerigStates != null && info.facerigStates.length >= 36) {
                pre = nativeFacerigStates(pre, info.facerigStates);
            }
            pres[i] = pre;
        }
        // Clearing the flag lets the next empty frame queue a null update again.
        hasFaceLost = false;
        // pres is final so the queued Runnable can capture it. nativeSetFaces runs when the engine
        // processes its queue, not during this call.
        XE3DEngine.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeSetFaces(pres);
            }
        });
    }

    /**
     * 更新
     *
     * @param pointArray 68个人脸人脸点
     * @return 状态
     */
    private static int updateMouthState(float[] pointArray) {
        // pointArray holds the 68 x values first and the 68 y values after them, so point k is
        // (pointArray[k], pointArray[k + 68]). A null array returns the current state unchanged.
        if (pointArray == null) return mouthOpenState;
        float faceX1 = pointArray[INDEX_FACE_LEFT];
        float faceY1 = pointArray[INDEX_FACE_LEFT + POINTS_LENGTH];
        float faceX2 = pointArray[INDEX_FACE_RIGHT];
        float faceY2 = pointArray[INDEX_FACE_RIGHT + POINTS_LENGTH];
        float mouthDownX = pointArray[INDEX_MOUTH_DOWN];
        float mouthDownY = pointArray[INDEX_MOUTH_DOWN + POINTS_LENGTH];
        float mouthUpX = pointArray[INDEX_MOUTH_UP];
        float mouthUpY = pointArray[INDEX_MOUTH_UP + POINTS_LENGTH];

        // faceWidth is the distance between points 0 and 16, and mouthHeight is the distance
        // between points 62 and 66.
        float faceWidth = (float) Math.hypot(faceX1 - faceX2, faceY1 - faceY2);
        float mouthHeight = (float) Math.hypot(mouthUpX - mouthDownX, mouthUpY - mouthDownY);

        // The thresholds form a hysteresis band: opening needs mouthHeight above faceWidth/10, and
        // closing needs it below faceWidth/14. For faceWidth 140 the thresholds are 14 and 10, so
        // a mouthHeight of 12 keeps an open mouth open and a closed mouth closed.
        if (mouthOpenState == STATE_OPEN) {
            if (mouthHeight < faceWidth / 14.0) {
                mouthOpenState = STATE_CLOSE;
            }
        } else {
            if (mouthHeight > faceWidth / 10) {
                mouthOpenState = STATE_OPEN;
            } else {
                mouthOpenState = STATE_CLOSE;
            }
        }
        return mouthOpenState;
    }

    private static native long nativeSetType(int meType);

    private static native long nativeSetTrackId(long pre, int trackId);

    private static native long nativeSetEuler(long pre, float pitch, float yaw, float roll);

    private static native long nativeBounds(long pre, float x, float y, float width, float height);

    private static native long native96LandMarks(long pre, float[] landMarks);

    private static native long native137LandMarks(long pre, float[] landMarks);

    private static native long nativEexpression(long pre, int expression);

    private static native long nativeCameraMatrix(long pre, float[] matrix);

    private static native long nativeRotationMatrix(long pre, float[] matrix);

    private static native long nativeRotationVector(long pre, float x, float y, float z);

    private static native long nativeTranslationVector(long pre, float x, float y, float z);

    private static native long nativeProjectionMatrix(long pre, float[] matrix);

    private static native long nativeModelViewMatrix(long pre, float[] matrix);

    private static native long nativeFacerigStates(long pre, float[] states);

    private static native void nativeSetFaces(long[] items);
}

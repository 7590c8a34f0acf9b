package com.dorviria.xeengine.bean;

/**
 * One tracked face, as XEFace hands it to the engine. Arrays left null are not sent.
 */
public class XEFaceInfo {
    public int meType;
    public int trackId;
    public float pitch;
    public float yaw;
    public float roll;
    /** x, y, width, height. */
    public float[] faceBounds;
    public float[] landmarks96;
    public float[] landmarks137;
    public int expression;
    /** 3x3. */
    public float[] cameraMatrix;
    /** 3x3. */
    public float[] rotationMatrix;
    /** x, y, z. */
    public float[] rotationVector;
    /** x, y, z. */
    public float[] translationVector;
    /** 4x4. */
    public float[] projectionMatrix;
    /** 4x4. */
    public float[] modelViewMatrix;
    public float[] facerigStates;
}

/*
 * Passes projection, camera-view and anchor arrays to native code for the handle the director
 * supplies, and answers hit tests by asking a registered listener for poses. A hit test leaves its
 * flattened length and ids in static fields, which read-once getters hand out and reset.
 */
package com.dorviria.xeengine.xnative;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XEARCore extends XEJNC {

    /**
     * Static, so every XEARCore shares it; addListener skips duplicates, and only the first entry
     * is asked for hit poses.
     */
    private static List<IARCoreListener>   listeners = new ArrayList<>();
    private        IARCoreListener         arCoreListener;
    private static int                     hitTestLen;
    private static double[]                hitTestIds;

    public XEARCore(XEDirector xeDirector, long pointer) {
        super(xeDirector, pointer);
    }

    public void setProjections(float[] projections) {
        if(projections == null || projections.length < 16) {
            return;
        }
        nProjection(getPointer(), projections);
    }

    public void setCameraViewMatrix(float[] matrixs) {
        if (matrixs == null || matrixs.length < 16) {
            return;
        }
        nCameraViewMatrix(getPointer(), matrixs);
    }

    /**
     * Needs at least 24 anchor floats; anchorIds gets no length check.
     */
    public void updateAnchors(float[] anchors, double[] anchorIds){
        if(anchors == null || anchors.length < 6*4){
            return;
        }
        nSetAnchorList(getPointer(), anchors, anchorIds);
    }

    public void addListener(IARCoreListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void setARHitTestListener() {
        nSetListener(getPointer());
    }

    public void removeListener(IARCoreListener l) {
        listeners.remove(l);
    }

    /**
     * Each hit contributes exactly its first 17 floats at offset count*17, with its key at the
     * same index in hitTestIds. Example: two hits give 34 floats, two ids and hitTestLen 34. A
     * pose shorter than 17 floats makes arraycopy throw.
     */
    private float[] setHitPose(float x, float y) {
        if(listeners == null || listeners.isEmpty()) {
            return null;
        }
        IARCoreListener l = listeners.get(0);
        Map<Double, float[]> hitPose = l.onHitPose(x, y);
        if(hitPose == null || hitPose.isEmpty()) {
            return null;
        }
        int size = hitPose.size();
        float[] result = new float[size * 17];
        hitTestIds = new double[size];
        int count = 0;
        for(Double key:hitPose.keySet()){
            float[] pose = hitPose.get(key);
            System.arraycopy(pose, 0, result, count * 17, 17);
            hitTestIds[count] = key;
            count++;
        }
        hitTestLen = result.length;
        return result;
    }

    /**
     * Read-once: returns the last length and resets it to 0; getHitTestIds does the same with
     * null.
     */
    private int getHitTestLen() {
        int retLength = hitTestLen;
        hitTestLen = 0;
        return retLength;
    }

    private double[] getHitTestIds(){
        double[] returnIds = hitTestIds;
        hitTestIds = null;
        return returnIds;
    }

    private native void nProjection(long pointer, float[] projections);
    private native void nCameraViewMatrix(long pointer, float[] matrixs);
    private native void nSetListener(long pointer);
    private native void nSetAnchorList(long pointer, float[] anchors, double[] anchorIds);
    public interface IARCoreListener {
        Map<Double, float[]> onHitPose(float x, float y);
    }

}

/*
 * Passes sensor readings straight to native code: either three axes with a timestamp, or four
 * components w, x, y and z with no timestamp.
 */
package com.dorviria.xeengine.xnative;

public final class XEGlobalEventDispater {
    
    public static void dispatchSensorEvent(float x, float y, float z, long timeStamp) {
        nativeSetSensor(x, y, z, timeStamp);
    }
    
    public static void dispatchSensorEvent(float w, float x, float y, float z){
        nativeSetSensor(w, x, y, z);
    }
    
    private static native void nativeSetSensor(float x, float y, float z, long timeStamp);
    private static native void nativeSetSensor(float w, float x, float y, float z);
    
}

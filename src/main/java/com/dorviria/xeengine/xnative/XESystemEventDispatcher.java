/*
 * Relays start, resume, pause and end events to native code right away on the caller's thread. It
 * is built without a director, so it never queues work.
 */
package com.dorviria.xeengine.xnative;

public final class XESystemEventDispatcher extends XEJNC {

    XESystemEventDispatcher(long pointer) {
        super(pointer);
    }
    
    public void callStart() {
        nativeCallStart(getPointer());
    }
    
    public void callResume() {
        nativeCallResume(getPointer());
    }
    
    public void callPause() {
        nativeCallPause(getPointer());
    }
    
    public void callEnd() {
        nativeCallEnd(getPointer());
    }
    
    private native void nativeCallStart(long pointer);
    private native void nativeCallResume(long pointer);
    private native void nativeCallPause(long pointer);
    private native void nativeCallEnd(long pointer);
}

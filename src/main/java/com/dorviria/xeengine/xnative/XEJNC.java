/*
 * Base for Java wrappers that hold a native object's address and, if one is given, a director that
 * runs queued tasks. Subclasses pass getPointer() into their native calls and hand work to the
 * director through queue. After release the pointer is zero and the director is null, so queue
 * does nothing and isRunning returns false.
 */
package com.dorviria.xeengine.xnative;

public abstract class XEJNC {
    
    private XEDirector mXEDirector;
    private long mPointer;
    
    XEJNC(XEDirector xeDirector, long pointer) {
        if (null == xeDirector) {
            throw new NullPointerException("XEJNC init on a null director");
        }
        
        if (0 == pointer) {
            throw new NullPointerException("XEJNC init on a null native pointer");
        }
        
        mXEDirector = xeDirector;
        mPointer = pointer;
    }
    
    /**
     * Without a director, this object can never queue work and always reports not running.
     */
    protected XEJNC(long pointer) {
        if (0 == pointer) {
            throw new NullPointerException("XEJNC init on a null native pointer");
        }
        mPointer = pointer;
    }
    
    synchronized boolean isRunning() {
        if (null != mXEDirector) {
            return mXEDirector.isRunning();
        }
        return false;
    }
    
    synchronized void queue(Runnable eventTask) {
        if (null != mXEDirector) {
            mXEDirector.queueEvent(eventTask);
        }
    }
    
    protected void queue(Runnable eventTask, int priority) {
        if (null != mXEDirector) {
            mXEDirector.queueEvent(eventTask, priority);
        }
    }
    
    protected XEDirector getXEDirector() {
        return mXEDirector;
    }
    
    protected long getPointer() {
        return mPointer;
    }
    
    /**
     * Both constructors reject zero, so this is true only after release.
     */
    protected boolean nativePointerIsNull() {
        return 0 == mPointer;
    }
    
    public synchronized void release() {
        // Tasks that are already queued read the pointer when they run, so after this they pass
        // zero to native code.
        mPointer = 0;
        mXEDirector = null;
    }
}

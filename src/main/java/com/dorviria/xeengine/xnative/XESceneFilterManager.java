/*
 * Sends scene and filter commands from Java to native code. Most public methods wrap their
 * arguments in a Runnable and queue it on the director instead of calling native code on the
 * caller's thread. Each task reads getPointer() when it runs, not when it is queued. Nothing is
 * queued after release. getActorLocationFrame is the exception: it calls native code at once and
 * returns the result.
 */
package com.dorviria.xeengine.xnative;

public final class XESceneFilterManager extends XEJNC {

    protected XESceneFilterManager(XEDirector xeDirector, long pointer) {
        super(xeDirector, pointer);
    }

    private native void nativeLoadSceneWithId(long pointer, String scenePath, String sceneID);
    public void loadSceneWithId(final String scenePath, final String sceneID) {
        queue(new Runnable() {

            @Override
            public void run() {
                nativeLoadSceneWithId(getPointer(), scenePath, sceneID);
            }
        });

    }

    private native void nativeUnloadScene(long pointer, String sceneId);
    public void unloadScene(final String sceneId) {
        queue(new Runnable() {

            @Override
            public void run() {
                nativeUnloadScene(getPointer(), sceneId);
            }
        });
    }

    private native void nativeRotateCamera(long pointer, boolean frontCamera);
    public void setFrontCamera(final boolean frontCamera) {
        queue(new Runnable() {

            @Override
            public void run() {
                nativeRotateCamera(getPointer(),frontCamera);
            }
        });
    }

    private native void nativeEnabledRecoreding(long pointer, boolean beginRecord);
    public void setBeginRecord(final boolean beginRecord) {
        queue(new Runnable() {
            @Override
            public void run() {
                nativeEnabledRecoreding(getPointer(),beginRecord);
            }
        });
    }

    private native void nativeUpdateRelationLocationFrame(long pointer, float[] rFrame, String sceneId);
    public void updateRelationLocation(final float[] rFrame, final String sceneId) {
        // A null array, or one shorter than four floats, is dropped with no error; longer arrays
        // are passed whole. The task keeps a reference to the array, so changes the caller makes
        // before the task runs reach native code.
        if(rFrame == null || rFrame.length < 4){
            return;
        }
        queue(new Runnable() {
            @Override
            public void run() {
                nativeUpdateRelationLocationFrame(getPointer(),rFrame,sceneId);
            }
        });
    }

    private native void nativeUpdateRelationLocationFrameWithTrackId(long pointer, int trackid, float[] rFrame, String sceneId);
    public void updateRelationLocationWithTrackId(final int trackid,final float[] rFrame, final String sceneId) {
        // Same four-float minimum as updateRelationLocation; the track id goes to native code
        // unchecked.
        if(rFrame == null || rFrame.length < 4){
            return;
        }
        queue(new Runnable() {
            @Override
            public void run() {
                nativeUpdateRelationLocationFrameWithTrackId(getPointer(),trackid,rFrame,sceneId);
            }
        });
    }

    private native void nativeTickTimeLineAndFrameSequence(long pointer, float time, int frame, String sceneId);
    public void tickTimeLineAndFrameSequence(final float time,final int frame, final String sceneId) {
        // No checks here; time, frame and sceneId reach native code exactly as given.
        queue(new Runnable() {
            @Override
            public void run() {
                nativeTickTimeLineAndFrameSequence(getPointer(),time,frame,sceneId);
            }
        });
    }

    private native float[] nativeGetActorLocationFrame(long pointer, String actorName);
    /**
     * Not queued, so it does not wait for earlier queued tasks such as a scene load to finish.
     */
    public float[] getActorLocationFrame(final String actorName) {
        return nativeGetActorLocationFrame(getPointer(), actorName);
    }
}

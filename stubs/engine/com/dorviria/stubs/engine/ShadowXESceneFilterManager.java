/*
 * Scenes, relation frames and timeline ticks are keyed by scene id, a later call replacing the
 * entry; nativeGetActorLocationFrame returns what the record's actorLocations holds for the name,
 * or null.
 */
package com.dorviria.stubs.engine;

import com.dorviria.xeengine.xnative.XESceneFilterManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for XESceneFilterManager's native methods (see XEngineStandIn). A pointer of 0, which a
 * released manager passes, reaches no director.
 */
@Implements(value = XESceneFilterManager.class, isInAndroidSdk = false)
public class ShadowXESceneFilterManager {


    @Implementation
    protected void nativeLoadSceneWithId(long pointer, String scenePath, String sceneID) {
        XEngineStandIn.of(pointer).scenes.put(sceneID, scenePath);
    }

    @Implementation
    protected void nativeUnloadScene(long pointer, String sceneId) {
        XEngineStandIn.of(pointer).scenes.remove(sceneId);
    }

    @Implementation
    protected void nativeRotateCamera(long pointer, boolean frontCamera) {
        XEngineStandIn.of(pointer).frontCamera = frontCamera;
    }

    @Implementation
    protected void nativeEnabledRecoreding(long pointer, boolean beginRecord) {
        XEngineStandIn.of(pointer).recording = beginRecord;
    }

    @Implementation
    protected void nativeUpdateRelationLocationFrame(long pointer, float[] rFrame, String sceneId) {
        XEngineStandIn.of(pointer).relationLocations.put(sceneId, rFrame.clone());
    }

    @Implementation
    protected void nativeUpdateRelationLocationFrameWithTrackId(long pointer, int trackid, float[] rFrame, String sceneId) {
        XEngineStandIn.of(pointer).relationLocations.put(sceneId + "#" + trackid, rFrame.clone());
    }

    @Implementation
    protected void nativeTickTimeLineAndFrameSequence(long pointer, float time, int frame, String sceneId) {
        XEngineStandIn.of(pointer).timelines.put(sceneId, new float[]{time, frame});
    }

    @Implementation
    protected float[] nativeGetActorLocationFrame(long pointer, String actorName) {
        return XEngineStandIn.of(pointer).actorLocations.get(actorName);
    }
}

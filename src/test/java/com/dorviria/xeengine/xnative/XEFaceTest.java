/*
 * Checks XEFace's static face-info path into the shared XE3DEngine: setFaceInfo stores faces, and
 * the next engine.render either delivers them to XEngineStandIn.faces or, once faces are lost,
 * adds one to faceClears. The engine singleton, XEFace.hasFaceLost and the static face fields
 * outlive a single test, so runSharedEngine resets them before each test and endSharedEngine ends
 * the engine after it.
 */
package com.dorviria.xeengine.xnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.bean.XEFaceInfo;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XEFaceTest {
    private final XE3DEngine engine = XE3DEngine.getInstance();

    @Before
    public void runSharedEngine() {
        engine.init(RuntimeEnvironment.getApplication());
        engine.setLibraryPath("/engine");
        engine.runEngine();
        // Static state left by an earlier test would otherwise change how many clears or faces
        // this test sees.
        XEFace.hasFaceLost = false;
        XEngineStandIn.faceClears = 0;
        XEngineStandIn.faces = Collections.emptyList();
    }

    @After
    public void endSharedEngine() {
        engine.endEngine();
    }

    /**
     * Builds a face with the given track id and bounds, a three-float rotation vector and an
     * eight-float camera matrix; the render test expects that matrix to arrive as null.
     */
    private static XEFaceInfo face(int trackId, float... bounds) {
        XEFaceInfo info = new XEFaceInfo();
        info.trackId = trackId;
        info.faceBounds = bounds;
        info.rotationVector = new float[]{0.1f, 0.2f, 0.3f};
        info.cameraMatrix = new float[8];
        return info;
    }

    @Test
    public void facesReachTheSharedEngineAtTheNextRender() {
        // The second face has only three bounds, and the test expects its faceBounds to arrive as
        // null, while the first face's four bounds pass through.
        XEFace.setFaceInfo(Arrays.asList(face(3, 10, 20, 30, 40), face(4, 1, 2, 3)));
        assertEquals(0, XEngineStandIn.faces.size());

        engine.render();
        assertEquals(2, XEngineStandIn.faces.size());
        XEFaceInfo first = XEngineStandIn.faces.get(0);
        assertEquals(3, first.trackId);
        assertArrayEquals(new float[]{10, 20, 30, 40}, first.faceBounds, 0f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, first.rotationVector, 0f);
        // Too short to send.
        assertNull(first.cameraMatrix);
        assertEquals(4, XEngineStandIn.faces.get(1).trackId);
        assertNull(XEngineStandIn.faces.get(1).faceBounds);
    }

    @Test
    public void lostFacesAreClearedOnceUntilAFaceIsSeenAgain() {
        XEFace.setFaceInfo(Collections.singletonList(face(1, 0, 0, 5, 5)));
        XEFace.setFaceInfo(Collections.emptyList());
        XEFace.setFaceInfo(null);
        engine.render();
        assertEquals(0, XEngineStandIn.faces.size());
        assertEquals(1, XEngineStandIn.faceClears);

        XEFace.setFaceInfo(Collections.singletonList(face(2, 0, 0, 5, 5)));
        XEFace.setFaceInfo(null);
        engine.render();
        assertEquals(2, XEngineStandIn.faceClears);
    }

    @Test
    public void nothingIsSentWhileTheEngineIsNotRunning() {
        engine.endEngine();
        XEFace.setFaceInfo(Collections.singletonList(face(1, 0, 0, 5, 5)));
        XEFace.setFaceInfo(null);
        engine.setLibraryPath("/engine");
        engine.runEngine();
        engine.render();
        assertEquals(0, XEngineStandIn.faces.size());
        assertEquals(0, XEngineStandIn.faceClears);
    }
}

/*
 * Checks that an XESceneFilterManager obtained from a running director queues its scene calls
 * until the director's next render, while getActorLocationFrame answers at once from the engine
 * record. Before each test, runDirector loads scene "a" and renders once, so the scene already
 * exists in the engine when the test starts.
 */
package com.dorviria.xeengine.xnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XESceneFilterManagerTest {
    private XEDirector director;
    private XESceneFilterManager scenes;
    private XEngineStandIn.Director engine;

    @Before
    public void runDirector() {
        director = new XE3DEngine(RuntimeEnvironment.getApplication(), "filters").getDirector();
        director.setLibraryPath("/engine");
        director.run();
        scenes = director.getSceneFilterManager();
        engine = XEngineStandIn.record(director.getPointer());
        scenes.loadSceneWithId("a.json", "a");
        // The load is also queued, so this render is what puts scene "a" into the engine before
        // the test body runs.
        director.render(null, true);
    }

    @Test
    public void queuedCallsReachTheSceneAtTheNextRender() {
        scenes.updateRelationLocation(new float[]{1, 2, 3, 4}, "a");
        // Three floats are expected to be ignored: no "short" key appears after render.
        scenes.updateRelationLocation(new float[]{1, 2, 3}, "short");
        // A location with a track id is recorded under the scene id joined to the id, here "a#7";
        // a null location for track 8 records nothing.
        scenes.updateRelationLocationWithTrackId(7, new float[]{5, 6, 7, 8}, "a");
        scenes.updateRelationLocationWithTrackId(8, null, "a");
        scenes.tickTimeLineAndFrameSequence(1.5f, 3, "a");
        scenes.setFrontCamera(true);
        scenes.setBeginRecord(true);
        // None of the queued calls has reached the engine before render.
        assertTrue(engine.relationLocations.isEmpty());

        director.render("a", true);
        assertArrayEquals(new float[]{1, 2, 3, 4}, engine.relationLocations.get("a"), 0f);
        assertArrayEquals(new float[]{5, 6, 7, 8}, engine.relationLocations.get("a#7"), 0f);
        assertFalse(engine.relationLocations.containsKey("short"));
        assertFalse(engine.relationLocations.containsKey("a#8"));
        // The tick's time and frame count are recorded together as {1.5, 3}.
        assertArrayEquals(new float[]{1.5f, 3}, engine.timelines.get("a"), 0f);
        assertTrue(engine.frontCamera);
        assertTrue(engine.recording);

        // Unloading is queued as well, and the scene is gone only after the next render.
        scenes.unloadScene("a");
        director.render(null, true);
        assertFalse(engine.scenes.containsKey("a"));
    }

    @Test
    public void actorLocationIsAnsweredAtOnce() {
        float[] location = {10, 20, 30, 40};
        engine.actorLocations.put("hat", location);
        // The same array instance comes back without a render, and an unknown actor gives null.
        assertSame(location, scenes.getActorLocationFrame("hat"));
        assertNull(scenes.getActorLocationFrame("none"));
    }
}

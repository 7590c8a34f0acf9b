/*
 * Exercises one XE3DEngine on its own. It runs with a library path, renders a scene loaded under
 * an id, ends, and runs again, getting a new Director. It checks that with ticks disabled, render
 * and loopTick still run queued events but record no frame or tick. It also checks that runEngine
 * returns false and leaves the engine stopped when no library path was set.
 */
package com.dorviria.xeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.dorviria.stubs.engine.XEngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XE3DEngineTest {
    private final XE3DEngine engine = new XE3DEngine(RuntimeEnvironment.getApplication(), "test");

    @Test
    public void runsRendersAScene_endsAndRunsAgain() {
        engine.setLibraryPath("/engine");
        engine.runEngine(640, 480);
        // A new Director is recorded for each run, so the second run can be checked as a separate
        // object.
        XEngineStandIn.Director first = XEngineStandIn.record(engine.getDirector().getPointer());
        assertTrue(engine.isRunning());
        assertEquals("/engine", first.libraryPath);
        assertEquals(640, engine.getWindow().getWidth());
        assertEquals(480, engine.getWindow().getHeight());

        engine.loadSceneWithId("scene/face.json", "s1");
        engine.render("s1");
        engine.render("s1");
        assertEquals("scene/face.json", first.scenes.get("s1"));
        assertEquals(2, first.frames("s1"));

        engine.endEngine();
        assertFalse(engine.isRunning());
        assertTrue(first.ended);

        engine.setLibraryPath("/engine");
        engine.runEngine(320, 240);
        assertTrue(engine.isRunning());
        XEngineStandIn.Director second = XEngineStandIn.record(engine.getDirector().getPointer());
        assertNotSame(first, second);
        assertEquals(320, second.width);
    }

    @Test
    public void tickDisabledSkipsTheEnginesTickButRunsEvents() {
        engine.setLibraryPath("/engine");
        // The engine is run with no size. Render and tick calls made without a scene id are
        // counted under the "" key below.
        engine.runEngine();
        XEngineStandIn.Director director = XEngineStandIn.record(engine.getDirector().getPointer());
        // A one-element array, so the lambda can record that it ran.
        boolean[] ran = new boolean[1];
        engine.queueEvent(() -> ran[0] = true);

        engine.setTickEnable(false);
        engine.render();
        engine.loopTick();
        // The queued event ran even with ticking off, while both the frame and tick counts stayed
        // at 0.
        assertTrue(ran[0]);
        assertEquals(0, director.frames(""));
        assertEquals(0, director.ticks(""));

        engine.setTickEnable(true);
        engine.render();
        engine.loopTick();
        assertEquals(1, director.frames(""));
        assertEquals(1, director.ticks(""));
    }

    @Test
    public void doesNotRunWithoutALibraryPath() {
        assertFalse(engine.runEngine(640, 480));
        assertFalse(engine.isRunning());
    }
}

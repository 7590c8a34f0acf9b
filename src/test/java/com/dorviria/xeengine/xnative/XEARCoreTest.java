/*
 * Runs a Director at 100x100 and reads its ARCore and recorded state before each test. The
 * projection and camera-view matrices reach the engine only with 16 floats, and anchors only with
 * 24. A touch followed by a render makes the engine hit-test through the registered listener. The
 * listener's map from id to 17-float pose is flattened into one array, with ids in insertion
 * order. An empty map leaves the poses and ids null and the length 0.
 */
package com.dorviria.xeengine.xnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XEARCoreTest {
    private XEDirector director;
    private XEARCore arCore;
    private XEngineStandIn.Director engine;
    /**
     * A LinkedHashMap keeps insertion order, so the ids come out as {7, 9} and id 9's pose starts
     * at index 17.
     */
    private final Map<Double, float[]> poses = new LinkedHashMap<>();
    /**
     * The listener ignores the touch point and returns the shared map, so the test changes the
     * answer by editing poses.
     */
    private final XEARCore.IARCoreListener listener = (x, y) -> poses;

    @Before
    public void runDirector() {
        director = new XE3DEngine(RuntimeEnvironment.getApplication(), "ar").getDirector();
        director.setLibraryPath("/engine");
        director.run(100, 100);
        arCore = director.getARCore();
        engine = XEngineStandIn.record(director.getPointer());
    }

    @After
    public void removeListener() {
        // Removed after each test so it answers no later hit test.
        arCore.removeListener(listener);
    }

    /**
     * Consecutive values from first: values(4, 3) is {3, 4, 5, 6}.
     */
    private static float[] values(int count, float first) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = first + i;
        }
        return values;
    }

    @Test
    public void matricesAndAnchorsNeedTheirFullLength() {
        // Each array is one short of its full length (15 of 16, 23 of 24), and none is recorded.
        arCore.setProjections(values(15, 0));
        arCore.setCameraViewMatrix(values(15, 0));
        arCore.updateAnchors(values(23, 0), new double[]{1});
        assertNull(engine.projections);
        assertNull(engine.cameraView);
        assertNull(engine.anchors);

        arCore.setProjections(values(16, 1));
        arCore.setCameraViewMatrix(values(16, 2));
        arCore.updateAnchors(values(24, 3), new double[]{1, 2, 3, 4});
        assertArrayEquals(values(16, 1), engine.projections, 0f);
        assertArrayEquals(values(16, 2), engine.cameraView, 0f);
        assertArrayEquals(values(24, 3), engine.anchors, 0f);
        assertArrayEquals(new double[]{1, 2, 3, 4}, engine.anchorIds, 0);
    }

    @Test
    public void listenerAnswersTheEnginesHitTests() {
        poses.put(7.0, values(17, 0));
        poses.put(9.0, values(17, 100));
        arCore.addListener(listener);
        arCore.setARHitTestListener();

        // The touch is queued on the window and the hit test reaches the listener during render,
        // so both calls are needed.
        director.getWindow().handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0), 1f, 1f);
        director.render(null, true);
        XEngineStandIn.HitTest hit = engine.hitTests.get(0);
        assertEquals(40f, hit.x, 0f);
        assertEquals(60f, hit.y, 0f);
        // Two poses of 17 floats give 34, and index 17 holds the first value of id 9's pose, 100.
        assertEquals(34, hit.length);
        assertArrayEquals(new double[]{7, 9}, hit.ids, 0);
        assertEquals(0f, hit.poses[0], 0f);
        assertEquals(100f, hit.poses[17], 0f);

        // Length and ids are handed over once: a hit with no poses leaves none behind.
        poses.clear();
        director.getWindow().handleTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0), 1f, 1f);
        director.render(null, true);
        assertNull(engine.hitTests.get(1).poses);
        assertEquals(0, engine.hitTests.get(1).length);
        assertNull(engine.hitTests.get(1).ids);
    }
}

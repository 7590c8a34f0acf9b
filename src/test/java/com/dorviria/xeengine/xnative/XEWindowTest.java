/*
 * Checks how XEWindow forwards touches. handleTouchEvent takes either explicit x and y scale
 * factors or a view from whose size the scale is worked out. Touches are held until the director's
 * next render, then recorded in engine.touches as a phase, pointer ids and scaled coordinates.
 * runDirector runs the director at a 1080x1920 window.
 */
package com.dorviria.xeengine.xnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XEWindowTest {
    private XEDirector director;
    private XEWindow window;
    private XEngineStandIn.Director engine;

    @Before
    public void runDirector() {
        director = new XE3DEngine(RuntimeEnvironment.getApplication(), "window").getDirector();
        director.setLibraryPath("/engine");
        director.run(1080, 1920);
        window = director.getWindow();
        engine = XEngineStandIn.record(director.getPointer());
    }

    /**
     * Builds a MotionEvent from x,y pairs, giving each pointer an id equal to its index. count is
     * xy.length / 2, so an odd trailing value is ignored.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Arguments after coords: meta state 0, button state 0, x and y precision 1, device id 0,
        // edge flags 0, source 0 and flags 0, with down and event times both 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void assertTouch(int index, String phase, int[] ids, float[] xs, float[] ys) {
        XEngineStandIn.Touch touch = engine.touches.get(index);
        assertEquals(phase, touch.phase);
        assertArrayEquals(ids, touch.ids);
        assertArrayEquals(xs, touch.xs, 0f);
        assertArrayEquals(ys, touch.ys, 0f);
    }

    @Test
    public void scaledTouchesReachTheEngineAtTheNextRender() {
        // Pointer index 1 is packed into the action's index bits, so these actions refer to the
        // second pointer.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        window.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200), 0.5f, 0.5f);
        window.handleTouchEvent(event(secondDown, 100, 200, 300, 400), 0.5f, 0.5f);
        window.handleTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 210, 310, 410), 0.5f, 0.5f);
        window.handleTouchEvent(event(secondUp, 110, 210, 310, 410), 0.5f, 0.5f);
        window.handleTouchEvent(event(MotionEvent.ACTION_UP, 120, 220), 0.5f, 0.5f);
        assertTrue(engine.touches.isEmpty());

        // Trace at a scale of 0.5: the down at (100,200) begins id 0 at (50,100). The second
        // pointer's down begins only id 1, at (150,200). The move carries both pointers. The
        // second pointer's up ends only id 1. The final up ends id 0 at (60,110).
        director.render(null, true);
        assertEquals(5, engine.touches.size());
        assertTouch(0, "begin", new int[]{0}, new float[]{50}, new float[]{100});
        assertTouch(1, "begin", new int[]{1}, new float[]{150}, new float[]{200});
        assertTouch(2, "move", new int[]{0, 1}, new float[]{55, 155}, new float[]{105, 205});
        assertTouch(3, "end", new int[]{1}, new float[]{155}, new float[]{205});
        assertTouch(4, "end", new int[]{0}, new float[]{60}, new float[]{110});
    }

    @Test
    public void viewTouchesScaleByWindowOverViewSize() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 540, 960);
        window.handleTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50), view);
        director.render(null, true);
        assertTouch(0, "begin", new int[]{0}, new float[]{200}, new float[]{100});

        director.resizeWindow(540, 960);
        assertEquals(540, window.getWidth());
        assertEquals(960, window.getHeight());
        window.handleTouchEvent(event(MotionEvent.ACTION_UP, 100, 50), view);
        director.render(null, true);
        assertTouch(1, "end", new int[]{0}, new float[]{100}, new float[]{50});
    }

    @Test
    public void cancelReachesTheCancelHandlerAfterTheWindowIsReleased() {
        window.handleTouchEvent(event(MotionEvent.ACTION_CANCEL, 100, 200), 0.5f, 0.5f);
        window.release();
        director.render(null, true);
        assertTouch(0, "cancel", new int[]{0}, new float[]{50}, new float[]{100});
    }
}

/*
 * Checks that an XEDirector built from an XE3DEngine and run at 720x1280 passes its calls on to
 * the native engine. runDirector gives each test a fresh director. It then uses
 * XEngineStandIn.record to get the Director record for that director's pointer, and the assertions
 * read that record's fields. Queued tasks append to the shared ran list, so the list's order is
 * the order in which the director ran them during render.
 */
package com.dorviria.xeengine.xnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeengine.audio.IXAudioPlayer;
import com.dorviria.xeengine.event.DataEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XEDirectorTest {
    private XEDirector director;
    private XEngineStandIn.Director engine;
    /**
     * Written by the queued tasks and the single() runnables, and read after render to see which
     * tasks ran and in what order.
     */
    private final List<String> ran = new ArrayList<>();

    @Before
    public void runDirector() {
        director = new XE3DEngine(RuntimeEnvironment.getApplication(), "director").getDirector();
        director.setLibraryPath("/engine");
        director.run(720, 1280);
        // Looked up after run, so the record is the one for the pointer the running director
        // holds.
        engine = XEngineStandIn.record(director.getPointer());
    }

    /**
     * Builds a SingleTaskRunnable that logs name when run. Tasks that share a category replace one
     * another: of the two "size" tasks below, only the later one runs.
     */
    private XEDirector.SingleTaskRunnable single(String category, String name) {
        return new XEDirector.SingleTaskRunnable() {
            @Override
            public String category() {
                return category;
            }

            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    @Test
    public void queuedTasksRunAtTheNextRenderByPriority() {
        director.queueEvent(() -> ran.add("low"), XEDirector.PRIORITY_LOW);
        director.queueEvent(single("size", "size-old"), XEDirector.PRIORITY_SINGLE);
        director.queueEvent(() -> ran.add("first"));
        director.queueEvent(single("size", "size-new"), XEDirector.PRIORITY_SINGLE);
        director.queueEvent(() -> ran.add("second"), XEDirector.PRIORITY_NORMAL);
        assertTrue(ran.isEmpty());

        director.render(null, true);
        assertEquals(Arrays.asList("first", "second", "size-new", "low"), ran);
    }

    @Test
    public void lowPriorityTasksAreDroppedPastAHundredWaiting() {
        for (int i = 0; i < 60; i++) {
            director.queueEvent(() -> ran.add("normal"));
            director.queueEvent(() -> ran.add("low"), XEDirector.PRIORITY_LOW);
        }
        director.render(null, true);
        assertEquals(60, ran.size());
        assertTrue(ran.stream().allMatch("normal"::equals));
    }

    @Test
    public void dataEventsWaitForTheRenderThreadUnlessSentFromIt() throws InterruptedException {
        Thread other = new Thread(() -> director.sendEvent(new DataEvent("from", "other")));
        other.start();
        other.join();
        assertTrue(engine.events.isEmpty());
        director.render(null, true);
        assertArrayEquals(new String[]{"from", "other"}, engine.events.get(0));

        director.sendEvent(new DataEvent("from", "render"));
        assertArrayEquals(new String[]{"from", "render"}, engine.events.get(1));
    }

    @Test
    public void settingsAndLifecycleReachTheEngine() {
        director.addSearchPath("/a");
        director.addSearchPath("/b");
        // An empty path is expected not to be recorded, because only "/b" remains after "/a" is
        // removed.
        director.addSearchPath("");
        director.removeSearchPath("/a");
        assertEquals(Arrays.asList("/b"), engine.searchPaths);
        director.removeAllSearchPath();
        assertTrue(engine.searchPaths.isEmpty());

        director.updateSafeArea(0f, 0.25f, 1f, 0.5f);
        assertArrayEquals(new float[]{0f, 0.25f, 1f, 0.5f}, engine.safeArea, 0f);
        director.enableClearColor(false);
        director.putInfoEx("{\"user\":1}");
        IXAudioPlayer player = new IXAudioPlayer() {
        };
        // The engine is expected to keep this exact player instance, as assertSame checks.
        director.setUserAndioPlayer(player);
        assertFalse(engine.clearColor);
        assertEquals("{\"user\":1}", engine.infoEx);
        assertSame(player, engine.audioPlayer);
        assertEquals("director", director.getTag());
        assertEquals(XEngineStandIn.VERSION, XEDirector.getVersion());

        // The dispatcher's lifecycle calls are expected to reach the engine in the order they are
        // made.
        XESystemEventDispatcher events = director.getSystemEventDispatcher();
        events.callStart();
        events.callResume();
        events.callPause();
        events.callEnd();
        assertEquals(Arrays.asList("start", "resume", "pause", "end"), engine.lifecycle);
    }
}

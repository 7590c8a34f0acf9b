/*
 * Drives a RenderController through the GLSurfaceView renderer inside its container, calling the
 * renderer callbacks by hand in the order the GL thread would: surface created, surface changed,
 * then frames. After each step it reads the Director recorded for the shared XE3DEngine's pointer.
 * It checks that the library path, the width, scene loads, relation locations and timeline ticks
 * reach the engine. It also checks that changing the scene path loads a second scene, that pause
 * and resume give a new running Director that draws the current scene, and that destroy ends it.
 */
package com.dorviria.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.widget.RenderViewContainer;
import com.dorviria.xeengine.XE3DEngine;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RenderControllerTest {
    /** The GL that the GL thread would hand over; EngineRender only clears with it. */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> null);

    /**
     * Fixed library and scene paths that the assertions compare against the engine's recorded
     * state.
     */
    static class SceneController extends RenderController {
        SceneController(RenderViewContainer container) {
            super(container);
        }

        @Override
        public String getLibraryPath() {
            return "/sdcard/engine";
        }

        @Override
        public String getScenePath() {
            return "scene/a.json";
        }
    }

    private static XEngineStandIn.Director sharedEngine() {
        // Called again after the restart and not cached, because resuming replaces the shared
        // engine's director with a new one.
        return XEngineStandIn.record(XE3DEngine.getInstance().getDirector().getPointer());
    }

    /**
     * Scene ids are picked by the controller, not the test, so the id is found as the key whose
     * value is the scene path; an AssertionError means no scene with that path was loaded.
     */
    private static String sceneId(XEngineStandIn.Director engine, String path) {
        for (Map.Entry<String, String> scene : engine.scenes.entrySet()) {
            if (scene.getValue().equals(path)) {
                return scene.getKey();
            }
        }
        throw new AssertionError("not loaded: " + path);
    }

    @Test
    public void rendersTheSceneOnTheSharedEngineAndRestartsAfterPause() {
        RenderViewContainer container = new RenderViewContainer(Robolectric.buildActivity(Activity.class).setup().get());
        RenderController controller = new SceneController(container);
        // The renderer is read by reflection from the container's first child, so the test can
        // call its callbacks without a GL thread.
        GLSurfaceView.Renderer render = ReflectionHelpers.getField(container.getChildAt(0), "mRenderer");

        // Uploaded before any surface exists; the check after the first frame shows the value is
        // kept and applied once drawing starts.
        float[] early = {1, 2, 3, 4};
        controller.uploadRelationLocation(early);
        render.onSurfaceCreated(gl, null);
        render.onSurfaceChanged(gl, 1080, 1920);
        render.onDrawFrame(gl);
        XEngineStandIn.Director engine = sharedEngine();
        String sceneA = sceneId(engine, "scene/a.json");
        assertEquals("/sdcard/engine", engine.libraryPath);
        assertEquals(1080, engine.width);
        assertEquals(1, engine.frames(sceneA));
        assertArrayEquals(early, engine.relationLocations.get(sceneA), 0f);

        float[] later = {5, 6, 7, 8};
        controller.uploadRelationLocation(later);
        controller.tickTimeLineAndFrameSequence(1234L);
        render.onDrawFrame(gl);
        assertArrayEquals(later, engine.relationLocations.get(sceneA), 0f);
        // A tick of 1234 is recorded for scene A as the pair {1234, 0}.
        assertArrayEquals(new float[]{1234, 0}, engine.timelines.get(sceneA), 0f);

        controller.setScenePath("scene/b.json");
        render.onDrawFrame(gl);
        String sceneB = sceneId(engine, "scene/b.json");
        // Counted after the first draw of scene B, so one more draw must add exactly one frame to
        // it.
        int framesB = engine.frames(sceneB);
        render.onDrawFrame(gl);
        assertEquals(framesB + 1, engine.frames(sceneB));

        // Pausing stops the shared engine. Resuming needs a new onSurfaceCreated before the first
        // draw builds the next Director.
        controller.onPause();
        assertFalse(XE3DEngine.getInstance().isRunning());
        controller.onResume();
        render.onSurfaceCreated(gl, null);
        render.onDrawFrame(gl);
        XEngineStandIn.Director restarted = sharedEngine();
        assertNotSame(engine, restarted);
        assertTrue(restarted.running);
        // The new Director has drawn scene b once, so the scene path set before the pause carries
        // over to the restart.
        assertEquals(1, restarted.frames(sceneId(restarted, "scene/b.json")));

        controller.onDestroy();
        assertTrue(restarted.ended);
    }
}

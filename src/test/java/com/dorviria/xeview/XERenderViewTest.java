/*
 * Checks XERenderView and XERenderViewController inside a Robolectric activity. hostTheView lays
 * the view out at 1080x1920 and fills a config with a root path and a 720x1280 render size. The
 * tests drive the surface lifecycle by calling the TextureView's SurfaceTextureListener, or the
 * GLSurfaceView's renderer and holder callbacks, directly. The TextureView path renders on its own
 * thread, so those tests poll with Await.until. The listener logs every callback into calls, and
 * destroySurface resets the library loader and destroys any surface still live so the engine ends.
 */
package com.dorviria.xeview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.dorviria.Await;
import com.dorviria.stubs.engine.XEngineStandIn;
import com.dorviria.xeengine.somanager.XEngineSOManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XERenderViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callbacks add to this list while Await.until polls it from the test thread, so it is
     * synchronized.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private XERenderView view;
    private XERenderViewController controller;
    private XEViewConfig config;
    private SurfaceTexture surfaceTexture;
    /**
     * Taken only after the surface is ready, since the record is keyed by the running director's
     * pointer.
     */
    private XEngineStandIn.Director engine;

    private final XERenderViewController.OnPreparedListener callback = new XERenderViewController.OnPreparedListener() {
        @Override
        public void onPrepared() {
            calls.add("prepared");
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            calls.add("changed " + width + "x" + height);
        }

        @Override
        public void onDestroyed() {
            calls.add("destroyed");
        }

        @Override
        public void onPreparedFailed(String errorMsg) {
            calls.add("failed " + errorMsg);
        }

        @Override
        public void onPreparedProcess(int percent, double speed) {
            calls.add("process " + percent + " " + speed);
        }
    };

    @Before
    public void hostTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new XERenderView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(1080, 1920));
        // Runs the pending layout so the view has its 1080x1920 size before the controller is
        // made.
        shadowOf(Looper.getMainLooper()).idle();
        controller = new XERenderViewController(view);
        config = XEViewConfig.obtain();
        config.mRootPath = "/sdcard/engine";
        config.mRenderSize = new Point(720, 1280);
    }

    @After
    public void destroySurface() {
        // Clears any loader that failedEngineLoadReachesThePreparedListener installed, so it does
        // not carry into later tests.
        XEngineSOManager.setEngineSOLoader(null);
        // A test that has already destroyed its surface sets this to null, so the surface is not
        // destroyed twice.
        if (surfaceTexture != null) {
            textureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture);
        }
    }

    private GLTextureView textureView() {
        // The controller's render view is the host's first child; the default config uses a
        // GLTextureView.
        return (GLTextureView) view.getChildAt(0);
    }

    /** Prepares in TextureView mode and lets the host make the surface texture available. */
    private void prepareOnTexture() {
        controller.config(config);
        controller.prepare(callback);
        surfaceTexture = new SurfaceTexture(0);
        // The surface is 1080x1920, which is reported through onSurfaceChanged; the engine itself
        // runs at the config's 720x1280, as the first test checks.
        textureView().getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 1080, 1920);
        Await.until(() -> calls.contains("changed 1080x1920"));
        engine = XEngineStandIn.record(controller.getEngine().getDirector().getPointer());
    }

    /** Waits until the GL thread has run a whole frame after this call. */
    private void awaitFrame() throws InterruptedException {
        CountDownLatch frame = new CountDownLatch(1);
        // The outer task runs with the engine's queued events and sets a callback for the frame in
        // progress. The latch therefore opens only when a whole frame after this call has
        // finished.
        controller.getEngine().queueEvent(() -> controller.getEngine().getDirector().setOnThisFrameFinishCallback(frame::countDown));
        assertTrue(frame.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void textureViewRunsTheEngineAtTheRenderSizeAndRendersFrames() {
        prepareOnTexture();
        assertEquals("prepared", calls.get(0));
        assertEquals("changed 1080x1920", calls.get(1));
        assertEquals("/sdcard/engine", engine.libraryPath);
        assertEquals(720, engine.width);
        assertEquals(1280, engine.height);
        // frames("") counts frames rendered with no scene id.
        Await.until(() -> engine.frames("") >= 3);
    }

    @Test
    public void aNewSurfaceAfterADestroyedOneRunsAndRendersTheEngineAgain() {
        prepareOnTexture();
        textureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture);
        assertTrue(engine.ended);

        surfaceTexture = new SurfaceTexture(0);
        textureView().getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 1080, 1920);
        Await.until(() -> controller.getEngine().isRunning());
        // The new surface runs a fresh engine under a new pointer, so its record is looked up
        // again instead of reusing engine.
        XEngineStandIn.Director again = XEngineStandIn.record(controller.getEngine().getDirector().getPointer());
        Await.until(() -> again.frames("") >= 3);
        assertEquals(List.of("prepared", "changed 1080x1920", "destroyed", "prepared", "changed 1080x1920"), calls);
    }

    @Test
    public void surfaceViewRendererDrivesTheEngineToo() {
        config.mRenderViewImpl = XEViewConfig.RENDER_VIEW_IMPL_SURFACEVIEW;
        controller.config(config);
        controller.prepare(callback);
        GLSurfaceView surfaceView = (GLSurfaceView) view.getChildAt(0);
        // GLSurfaceView keeps its renderer in a private field, read here so the test can call it
        // on its own thread with no GL thread running.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surfaceView, "mRenderer");

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // Each onDrawFrame renders one frame synchronously, so exactly two are counted.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        engine = XEngineStandIn.record(controller.getEngine().getDirector().getPointer());
        assertEquals(720, engine.width);
        assertEquals(2, engine.frames(""));

        // Destroying the surface through the holder callbacks is expected to end the engine and
        // report "destroyed".
        for (SurfaceHolder.Callback holderCallback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            holderCallback.surfaceDestroyed(surfaceView.getHolder());
        }
        assertTrue(engine.ended);
        assertEquals(List.of("prepared", "changed 1080x1920", "destroyed"), calls);
    }

    @Test
    public void loadedSceneIsRenderedOnTheFollowingFrames() {
        prepareOnTexture();
        controller.loadScene("scene/hat.json");
        // Frames of a loaded scene are counted under the controller's scene id, not under "".
        Await.until(() -> engine.frames(controller.getSceneId()) >= 2);
        assertEquals("scene/hat.json", engine.scenes.get(controller.getSceneId()));
    }

    @Test
    public void capturedFrameIsAPng() throws Exception {
        prepareOnTexture();
        String path = new File(folder.getRoot(), "frame.png").getPath();
        List<String> captured = Collections.synchronizedList(new ArrayList<>());
        controller.captureFrame(path, captured::add);
        Await.until(() -> !captured.isEmpty());
        assertEquals(path, captured.get(0));
        byte[] png = Files.readAllBytes(new File(path).toPath());
        // The first four bytes of a PNG file are 0x89 followed by "PNG".
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));

        // A request made while the first shot is still being written gets only its own shot.
        String first = new File(folder.getRoot(), "first.png").getPath();
        String second = new File(folder.getRoot(), "second.png").getPath();
        List<String> firstCaptured = Collections.synchronizedList(new ArrayList<>());
        List<String> secondCaptured = Collections.synchronizedList(new ArrayList<>());
        controller.captureFrame(first, firstCaptured::add);
        Await.until(() -> new File(first).exists());
        controller.captureFrame(second, secondCaptured::add);
        // Each list must end up with exactly its own path, so neither request's callback may fire
        // for the other shot.
        Await.until(() -> firstCaptured.size() == 1 && secondCaptured.size() == 1);
        assertEquals(List.of(first), firstCaptured);
        assertEquals(List.of(second), secondCaptured);
    }

    @Test
    public void touchesAreScaledToTheRenderSizeUntilTouchModeIsOff() throws Exception {
        prepareOnTexture();
        // Coordinates are scaled from the 1080x1920 view to the 720x1280 render size: 540 * 720 /
        // 1080 = 360 and 960 * 1280 / 1920 = 640.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
        Await.until(() -> engine.touches.size() == 1);
        assertEquals(360f, engine.touches.get(0).xs[0], 0.01f);
        assertEquals(640f, engine.touches.get(0).ys[0], 0.01f);

        controller.enableTouchMode(false);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 960, 0));
        // A whole frame is allowed to pass, in which a queued touch would have been delivered,
        // before the test checks that the count is still 1.
        awaitFrame();
        assertEquals(1, engine.touches.size());
    }

    @Test
    public void pauseTicksWithoutRendering_onPauseStopsTheTick_endListenerRunsBeforeTheEngineEnds() throws Exception {
        boolean[] runningAtEnd = new boolean[1];
        // Records whether the engine was still running at the moment the listener was called.
        controller.onBeforeEngineEnd(() -> runningAtEnd[0] = controller.getEngine().isRunning());
        prepareOnTexture();

        controller.pauseRender();
        // The first frame lets the pause take effect before the counts are taken, so the second
        // frame is measured fully paused.
        awaitFrame();
        int frames = engine.frames("");
        int ticks = engine.ticks("");
        awaitFrame();
        assertEquals(frames, engine.frames(""));
        assertTrue(engine.ticks("") > ticks);

        controller.resumeRender();
        awaitFrame();
        controller.onPause();
        awaitFrame();
        int pausedFrames = engine.frames("");
        int pausedTicks = engine.ticks("");
        awaitFrame();
        assertEquals(pausedFrames, engine.frames(""));
        assertEquals(pausedTicks, engine.ticks(""));

        controller.onResume();
        Await.until(() -> engine.frames("") > pausedFrames + 1);

        textureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture);
        surfaceTexture = null;
        assertTrue(runningAtEnd[0]);
        assertTrue(engine.ended);
        assertEquals("destroyed", calls.get(calls.size() - 1));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void safeAreaBesideADisplayCutoutIsSentOnSizeChange() {
        prepareOnTexture();
        // The host's window reports a 200 px cutout at the top of a 1080x1920 screen.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 200, 0, 0), null, new Rect(400, 0, 680, 200), null, null);
        // Written into the view root's last window insets, so the view reads this cutout as its
        // window's.
        ReflectionHelpers.setField(view.getViewRootImpl(), "mLastWindowInsets",
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        view.layout(0, 0, 1080, 1920);
        // The second layout changes the view's height to 1900; that size change is what sends the
        // safe area, given as fractions of the view's 1900 px height.
        view.layout(0, 0, 1080, 1900);
        Await.until(() -> engine.safeArea != null);
        // Safe on screen from y 200 down to the screen's bottom at 1920; the view starts lower.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        assertArrayEquals(new float[]{0f, (200f - location[1]) / 1900, 1f, 1720f / 1900}, engine.safeArea, 1e-6f);
    }

    @Test
    public void scriptSetsTheRenderSizeThroughTheBridge() {
        prepareOnTexture();
        // The bridge call names the handler and method, and passes the size as "WIDTHxHEIGHT".
        controller.getEngine().getScriptEngine().getScriptBridge()
                .call("{\"name\":\"XERenderViewHandler\"}", "setRenderSizeFromScript", "640x360");
        Await.until(() -> engine.width == 640 && engine.height == 360);
        // The controller writes the new size back into the same config object that was passed to
        // config().
        assertEquals(new Point(640, 360), config.mRenderSize);
    }

    @Test
    public void failedEngineLoadReachesThePreparedListener() {
        // The loader reports progress and then failure before prepare returns, so calls holds both
        // entries without any waiting, and no engine is created.
        XEngineSOManager.setEngineSOLoader(loaderCallback -> {
            loaderCallback.onProcess(1, 0.5);
            loaderCallback.onFailed("no engine");
            return true;
        });
        controller.config(config);
        controller.prepare(callback);
        assertEquals(List.of("process 1 0.5", "failed no engine"), calls);
        assertNull(controller.getEngine());
    }
}

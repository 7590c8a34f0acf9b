/*
 * Hosts an XERecorderView in an activity with engine root "/sdcard/engine", 30 fps and a 720x1280
 * render size. Before each test it hands the view a 1080x1920 SurfaceTexture through the view's
 * listener and waits for the prepared callback; after each test it destroys the surface and waits
 * for destroyed. The render callbacks arrive on another thread, so they append to a synchronized
 * list that tests poll with Await.until, and the count of "render" entries serves as the frame
 * count. The tests cover engine setup, scene loading, async and sync MP4 recording, a failed start
 * followed by a good one, and PNG capture. They also cover synchronous start and stop on
 * XEPreviewRecorder and on a bare RecorderPreviewRender.
 */
package com.dorviria.renderrecorder.xerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import com.dorviria.Await;
import com.dorviria.Microphone;
import com.dorviria.gl.filter.LazyFilter;
import com.dorviria.renderrecorder.xerecorder.renderer.RecorderPreviewRender;
import com.dorviria.stubs.engine.XEngineStandIn;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XERecorderViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written from the render thread and read from the test thread, hence the synchronized list.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final RecorderPreviewRender.RenderCallback renderCallback = new RecorderPreviewRender.RenderCallback() {
        @Override
        public void onPrepared() {
            calls.add("prepared");
        }

        @Override
        public void onRender() {
            calls.add("render");
        }

        @Override
        public void onDestroyed() {
            calls.add("destroyed");
        }
    };
    private Activity activity;
    private XERecorderView view;
    private SurfaceTexture surfaceTexture;
    private XEngineStandIn.Director engine;

    @Before
    public void hostTheView() {
        Microphone.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new XERecorderView(activity);
        // The render size 720x1280 differs from the 1080x1920 surface given below, so the
        // assertions can tell which size the engine and captures use.
        view.engineRootPath("/sdcard/engine").renderFps(30).renderSize(720, 1280).XERender(renderCallback);
        surfaceTexture = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 1080, 1920);
        // Waiting for prepared means the engine is set up on the render thread before its director
        // pointer is read.
        Await.until(() -> calls.contains("prepared"));
        engine = XEngineStandIn.record(view.getEngine().getDirector().getPointer());
    }

    @After
    public void destroySurface() {
        // Waiting for destroyed ends each test only after the render thread has reported teardown.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture);
        Await.until(() -> calls.contains("destroyed"));
    }

    /**
     * Files land in the rule's per-test folder, which the rule deletes after each test.
     */
    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    @Test
    public void previewRunsTheEngineAndRendersTheLoadedScene() {
        assertEquals("/sdcard/engine", engine.libraryPath);
        // The engine gets the render size, not the surface size.
        assertEquals(720, engine.width);
        assertEquals(1280, engine.height);
        Await.until(() -> Collections.frequency(calls, "render") >= 3);

        // Loading happens on the render thread, so the test waits until the path appears among the
        // loaded scenes.
        view.loadScene("scene/hat.json");
        Await.until(() -> engine.scenes.containsValue("scene/hat.json"));
        String sceneId = null;
        // Keeps the key of the last entry iterated. The copy into loaded gives the lambda below
        // the effectively final variable it needs.
        for (Map.Entry<String, String> scene : engine.scenes.entrySet()) {
            sceneId = scene.getKey();
        }
        String loaded = sceneId;
        Await.until(() -> engine.frames(loaded) >= 2);
    }

    @Test
    public void recordsAnMp4() {
        // The recorder starts only once the microphone delivers.
        Await.until(() -> Collections.frequency(calls, "render") >= 15);
        String file = path("clip.mp4");
        // One list collects both callbacks: startRecorder reports a boolean, and stopRecorder
        // reports the finished file path.
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        view.startRecorder(file, results::add);
        Await.until(() -> results.contains(true));
        // Waiting for 30 renders after a successful start lets frames reach the encoder before the
        // stop.
        Await.until(() -> Collections.frequency(calls, "render") >= 30);
        view.stopRecorder(results::add);
        Await.until(() -> results.contains(file));
        assertTrue(new File(file).length() > 0);

        String syncFile = path("sync.mp4");
        // The sync pair blocks instead of calling back, and stopRecorderSync returns the path it
        // wrote.
        view.startRecorderSync(syncFile);
        Await.until(() -> Collections.frequency(calls, "render") >= 45);
        assertEquals(syncFile, view.stopRecorderSync());
        assertTrue(new File(syncFile).length() > 0);
    }

    @Test
    public void aStartThatFailsReportsFalseAndTheNextStartRecords() {
        Await.until(() -> Collections.frequency(calls, "render") >= 15);
        List<Object> results = Collections.synchronizedList(new ArrayList<>());
        // The missing directory makes this start report false.
        view.startRecorder(path("missing/clip.mp4"), results::add);
        Await.until(() -> results.contains(false));

        String file = path("clip.mp4");
        view.startRecorder(file, results::add);
        Await.until(() -> results.contains(true));
        view.stopRecorder(results::add);
        Await.until(() -> results.contains(file));
        // The exact list shows the failed start reported once, and the later start and stop each
        // reported exactly once.
        assertEquals(List.of(false, true, file), results);
    }

    @Test
    public void recordingNeedsTheEngineRootPath() {
        // This view was never given an engine root path or a surface, and startRecorder rejects it
        // with IllegalArgumentException.
        XERecorderView unset = new XERecorderView(activity);
        assertThrows(IllegalArgumentException.class, () -> unset.startRecorder(path("no.mp4"), success -> { }));
    }

    @Test
    public void capturedFrameIsAPngOfTheRenderSize() throws Exception {
        String path = path("frame.png");
        List<String> captured = Collections.synchronizedList(new ArrayList<>());
        view.captureFrame(path, captured::add);
        Await.until(() -> !captured.isEmpty());
        assertEquals(path, captured.get(0));
        ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
        // ByteBuffer reads big-endian. The PNG signature is 8 bytes, and the IHDR chunk's 4-byte
        // length and 4-byte type follow it, so the width is the int at offset 16 and the height
        // the int at offset 20.
        assertEquals(0x89504e47, png.getInt(0));
        // IHDR holds the width and height.
        assertEquals(720, png.getInt(16));
        assertEquals(1280, png.getInt(20));
    }

    @Test
    public void previewRecorderStartsAndStopsSynchronously() {
        List<String> direct = Collections.synchronizedList(new ArrayList<>());
        // Used directly, without the view, with its own root path and a 320x240 size.
        XEPreviewRecorder recorder = new XEPreviewRecorder(activity);
        recorder.setRootPath("/sdcard/other");
        recorder.init(new Point(320, 240), 30);
        recorder.setRenderCallback(new RecorderPreviewRender.RenderCallback() {
            @Override
            public void onPrepared() {
                direct.add("prepared");
            }

            @Override
            public void onRender() {
            }

            @Override
            public void onDestroyed() {
                direct.add("destroyed");
            }
        });
        // Checked with no wait, because startPreviewSync returns only after onPrepared has run.
        recorder.startPreviewSync(new SurfaceTexture(0));
        assertEquals(List.of("prepared"), direct);
        XEngineStandIn.Director other = XEngineStandIn.record(recorder.getEngine().getDirector().getPointer());
        assertTrue(other.running);
        assertEquals(320, other.width);

        // Likewise, the stop returns only after onDestroyed has run and the director has ended.
        recorder.stopPreviewSync();
        assertEquals(List.of("prepared", "destroyed"), direct);
        assertTrue(other.ended);
    }

    @Test
    public void previewStartsOneThreadAndStartsAgainAfterAStop() {
        List<String> direct = Collections.synchronizedList(new ArrayList<>());
        RecorderPreviewRender render = new RecorderPreviewRender(EGL14.EGL_NO_CONTEXT);
        render.init(new Point(320, 240), 30);
        render.setRenderCallback(new RecorderPreviewRender.RenderCallback() {
            @Override
            public void onPrepared() {
                direct.add("prepared");
            }

            @Override
            public void onRender() {
                direct.add("render");
            }

            @Override
            public void onDestroyed() {
                direct.add("destroyed");
            }
        });
        SurfaceTexture preview = new SurfaceTexture(0);
        // The second start on a running preview is ignored, and the prepared count of 1 shows only
        // one thread started.
        render.startPreview(preview);
        render.startPreview(preview);
        Await.until(() -> Collections.frequency(direct, "render") >= 3);
        render.stopPreviewSync();
        assertEquals(1, Collections.frequency(direct, "prepared"));

        render.startPreviewSync(preview);
        int rendered = Collections.frequency(direct, "render");
        // Counting from rendered makes the wait require three new frames from the restarted
        // preview.
        Await.until(() -> Collections.frequency(direct, "render") >= rendered + 3);
        // The preview draws through a filter made in this run, not the one the stop destroyed.
        LazyFilter screen = ReflectionHelpers.getField(render, "mScreenEndPoint");
        // In GL, program 0 is not a valid program object, so a non-zero id means the filter was
        // built again after the stop.
        assertNotEquals(0, (int) ReflectionHelpers.getField(screen, "mProgram"));
        render.stopPreviewSync();
        // One destroyed is counted for each of the two stops.
        assertEquals(2, Collections.frequency(direct, "destroyed"));
    }
}

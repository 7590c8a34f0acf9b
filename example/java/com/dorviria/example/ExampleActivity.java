/*
 * Builds a vertical layout of two 1080x960 views: an engine view whose controller is configured
 * with ENGINE_ROOT and a 720x1280 render size and loads SCENE once prepared, and a recorder view
 * that counts its rendered frames. On the thirtieth recorder frame it starts recording to clip.mp4
 * and captures frame.png, both in the cache directory, and onPause stops the recording. Each
 * callback result lands in a volatile field that another thread can poll.
 */
package com.dorviria.example;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.dorviria.renderrecorder.xerecorder.XERecorderView;
import com.dorviria.renderrecorder.xerecorder.renderer.RecorderPreviewRender;
import com.dorviria.xeview.XERenderView;
import com.dorviria.xeview.XERenderViewController;
import com.dorviria.xeview.XEViewConfig;

import java.io.File;

/**
 * Uses the library as an app would: an engine view that loads a scene once prepared, and below it
 * a recorder view that, after a second of preview, records a clip and captures a frame; leaving
 * the screen stops the recording.
 */
public class ExampleActivity extends Activity {
    static final String ENGINE_ROOT = "/sdcard/xengine";
    static final String SCENE = "scene/demo.json";
    private static final int RECORD_AFTER_FRAMES = 30;

    XERenderView renderView;
    XERenderViewController controller;
    XERecorderView recorderView;
    /**
     * Set from callbacks and read by whoever polls them, hence volatile; recordingStarted stays
     * null until the start callback answers, so null means no answer yet rather than failure.
     */
    volatile boolean prepared;
    volatile Boolean recordingStarted;
    volatile String capturedFrame;
    volatile String recordedClip;
    /**
     * Counts onRender calls of the recorder view and is touched only from that callback.
     */
    private int recorderFrames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        renderView = new XERenderView(this);
        layout.addView(renderView, new LinearLayout.LayoutParams(1080, 960));
        controller = new XERenderViewController(renderView);
        XEViewConfig config = XEViewConfig.obtain();
        config.mRootPath = ENGINE_ROOT;
        config.mRenderSize = new Point(720, 1280);
        // The config is applied before prepare, so preparing runs with ENGINE_ROOT and the
        // 720x1280 size.
        controller.config(config);
        controller.prepare(new XERenderViewController.OnPreparedCallback() {
            @Override
            public void onPrepared() {
                prepared = true;
                // The scene is loaded from onPrepared, once the controller is ready; prepared is
                // set first, so a poller that sees it true can already use the controller.
                controller.loadScene(SCENE);
            }

            @Override
            public void onSurfaceChanged(int width, int height) {
            }

            @Override
            public void onDestroyed() {
            }
        });

        recorderView = new XERecorderView(this);
        // With renderFps 30, RECORD_AFTER_FRAMES of 30 comes to about one second of preview.
        recorderView.engineRootPath(ENGINE_ROOT).renderFps(30).renderSize(720, 1280);
        recorderView.XERender(new RecorderPreviewRender.RenderCallback() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onRender() {
                // Pre-increment plus equality fires on one call: calls 1 to 29 compare below 30,
                // call 30 starts recording and captures, and calls 31, 32 and on no longer match.
                if (++recorderFrames == RECORD_AFTER_FRAMES) {
                    recorderView.startRecorder(new File(getCacheDir(), "clip.mp4").getPath(),
                            success -> recordingStarted = success);
                    recorderView.captureFrame(new File(getCacheDir(), "frame.png").getPath(),
                            path -> capturedFrame = path);
                }
            }

            @Override
            public void onDestroyed() {
            }
        });
        layout.addView(recorderView, new LinearLayout.LayoutParams(1080, 960));
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        controller.onPause();
        // Runs on each pause, before super.onPause; the clip path arrives later through the
        // callback, not as a return value.
        recorderView.stopRecorder(path -> recordedClip = path);
        super.onPause();
    }
}

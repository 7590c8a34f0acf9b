/*
 * Drives ExampleActivity through its lifecycle under Robolectric and asserts nothing: it prints
 * what XEngineStandIn recorded for the engine and what the activity's callbacks stored. Order
 * matters here: both views get surfaces before the engine can prepare, recording has started
 * before pause stops it, and the surfaces are destroyed before the activity is stopped and
 * destroyed.
 */
package com.dorviria.example;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;

import com.dorviria.Await;
import com.dorviria.Microphone;
import com.dorviria.stubs.engine.XEngineStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host for ExampleActivity under Robolectric, with the engine stand-in of stubs/: starts
 * it, makes the surface textures available, sends one touch, lets frames pass, leaves the screen
 * (which stops the recording) and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws InterruptedException {
        // Installed before the activity is built, so it is in place before any activity code runs.
        Microphone.install();
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = host.get();
        // Runs the tasks that setup posted to the main looper before the views are inspected.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        TextureView engineTexture = (TextureView) activity.renderView.getChildAt(0);
        SurfaceTexture engineSurface = new SurfaceTexture(0);
        // Each view gets its surface by calling its TextureView listener directly, with the view's
        // laid-out size.
        engineTexture.getSurfaceTextureListener().onSurfaceTextureAvailable(engineSurface,
                engineTexture.getWidth(), engineTexture.getHeight());
        SurfaceTexture recorderSurface = new SurfaceTexture(0);
        activity.recorderView.getSurfaceTextureListener().onSurfaceTextureAvailable(recorderSurface,
                activity.recorderView.getWidth(), activity.recorderView.getHeight());
        Await.until(() -> activity.prepared);
        // Taken only once prepared is true, when the controller has an engine whose director
        // pointer XEngineStandIn.record can look up.
        XEngineStandIn.Director engine = XEngineStandIn.record(activity.controller.getEngine().getDirector().getPointer());

        // Touches the middle of the 1080x960 engine view: 1080 / 2 = 540 and 960 / 2 = 480.
        activity.renderView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 480, 0));
        // Waits for both callbacks fired on the thirtieth recorder frame.
        Await.until(() -> activity.capturedFrame != null && activity.recordingStarted != null);
        // Lets about a second of recording pass before pause stops it through onPause.
        Thread.sleep(1000);
        host.pause();
        Await.until(() -> activity.recordedClip != null);

        String sceneId = activity.controller.getSceneId();
        // Expects the touch sent above to have been recorded; with no touches, get(0) throws.
        XEngineStandIn.Touch touch = engine.touches.get(0);
        System.out.println("engine prepared: " + activity.prepared + ", library " + engine.libraryPath
                + ", render size " + engine.width + "x" + engine.height);
        System.out.println("scene " + sceneId + " (" + engine.scenes.get(sceneId) + "): rendered "
                + engine.frames(sceneId) + " frames");
        System.out.println("touch: " + touch.phase + " at (" + touch.xs[0] + ", " + touch.ys[0] + ")");
        System.out.println("recording started: " + activity.recordingStarted);
        System.out.println("frame: " + activity.capturedFrame + ", " + new File(activity.capturedFrame).length() + " bytes");
        System.out.println("clip: " + activity.recordedClip + ", " + new File(activity.recordedClip).length() + " bytes");

        engineTexture.getSurfaceTextureListener().onSurfaceTextureDestroyed(engineSurface);
        activity.recorderView.getSurfaceTextureListener().onSurfaceTextureDestroyed(recorderSurface);
        host.stop().destroy();
    }
}

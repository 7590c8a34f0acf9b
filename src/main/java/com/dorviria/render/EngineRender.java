/*
 * Drives the XE3DEngine singleton from a GLSurfaceView renderer. On the first surface creation it
 * sets the library path, starts the engine and, if a scene path is present, loads the scene under
 * a generated id. Each frame then renders that id. A location array supplied before any scene load
 * is held and applied once loading starts. Pause and destroy end the engine and clear the start
 * flag, so the next surface creation starts it again.
 */
package com.dorviria.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.dorviria.xeengine.XE3DEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRender implements GLSurfaceView.Renderer {

  private String libraryPath;

  private String scenePath;

  /**
   * Keeps onSurfaceCreated from restarting the engine until onPause or onDestroy clears it.
   */
  private boolean isCreate;

  /**
   * Once true, uploadRelationLocation forwards locations directly instead of buffering them.
   */
  private boolean isLoadScene;

  /**
   * Null until a scene is loaded, which keeps onDrawFrame and ticking away from the engine. For
   * example, millis 1000 and library path "lib" give "1000_lib".
   */
  private String sceneId;

  /**
   * Latest location received before the scene loaded.
   */
  private float[] frame;

  @Deprecated
  public EngineRender(Context context, String internalPath, String libraryPath, String scenePath) {
    this.libraryPath = libraryPath;
    this.scenePath = scenePath;
    XE3DEngine.getInstance().init(context);
  }

  public EngineRender(Context context, String libraryPath, String scenePath) {
    this.libraryPath = libraryPath;
    this.scenePath = scenePath;
    XE3DEngine.getInstance().init(context);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    if (!isCreate) {
      isCreate = true;
      XE3DEngine.getInstance().setLibraryPath(libraryPath);
      XE3DEngine.getInstance().runEngine();
      XE3DEngine.getInstance().clearBackground();
      if (!TextUtils.isEmpty(scenePath)) {
        isLoadScene = true;
        sceneId = System.currentTimeMillis() + "_" + libraryPath;
        XE3DEngine.getInstance().loadSceneWithId(scenePath,sceneId);
        // Applies the buffered location right after loading, since it could not be forwarded
        // before a scene id existed.
        if (frame != null) {
          XE3DEngine.getInstance().updateRelationLocation(frame, sceneId);
        }
      }
    }
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Adjust the viewport based on geometry changes, such as screen rotation
    XE3DEngine.getInstance().resizeWindow(width, height);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    gl.glClearColor(0, 0, 0, 0);
    if (!TextUtils.isEmpty(sceneId)) {
      XE3DEngine.getInstance().render(sceneId);
    }
  }

  public void onPause() {
    isCreate = false;
    XE3DEngine.getInstance().endEngine();
  }

  public void onDestroy() {
    isCreate = false;
    XE3DEngine.getInstance().endEngine();
  }

  public void uploadRelationLocation(float[] frame){
    if (isLoadScene) {
      XE3DEngine.getInstance().updateRelationLocation(frame, sceneId);
    } else {
      this.frame = frame;
    }
  }

  public void setScenePath(String scenePath){
    // Empty or unchanged paths are ignored; a new path loads under a fresh id, so later frames
    // render the new scene.
    if (!TextUtils.isEmpty(scenePath) && !TextUtils.equals(scenePath,this.scenePath)) {
      this.scenePath = scenePath;
      sceneId = System.currentTimeMillis() + "_" + libraryPath;
      XE3DEngine.getInstance().loadSceneWithId(this.scenePath,sceneId);
    }
  }

  public void tickTimeLineAndFrameSequence(long timeStamp){
    if (!TextUtils.isEmpty(sceneId)) {
      XE3DEngine.getInstance().tickTimeLineAndFrameSequence(timeStamp, 0, sceneId);
    }
  }
}

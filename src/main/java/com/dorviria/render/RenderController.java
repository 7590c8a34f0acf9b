/*
 * Abstract host that builds an EngineRender from subclass-supplied library and scene paths,
 * attaches it to a RenderViewContainer, and forwards lifecycle, location, timing and scene-path
 * calls to it.
 */
package com.dorviria.render;

import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.widget.RenderViewContainer;

@KeepPublicMemberInterface
public abstract class RenderController {

  private RenderViewContainer container;

  private EngineRender render;

  public RenderController(RenderViewContainer container) {
    this.container = container;
    init();
  }

  /**
   * Runs from the constructor, so the abstract getters are called before subclass field
   * initialisers run.
   */
  private void init() {
    render = new EngineRender(container.getContext(), getLibraryPath(), getScenePath());
    container.setRender(render);
  }

  /**
   * The container is paused before the engine is ended. Resume only resumes the container; the
   * engine restarts when the surface is created again.
   */
  public void onPause(){
    if (container != null) {
      container.onPause();
    }
    if (render != null) {
      render.onPause();
    }
  }

  public void onResume(){
    if (container != null) {
      container.onResume();
    }
  }

  public void onDestroy(){
    if (render != null) {
      render.onDestroy();
    }
  }

  public void uploadRelationLocation(float[] frame){
    if (render != null) {
      render.uploadRelationLocation(frame);
    }
  }

  public void tickTimeLineAndFrameSequence(long timeStamp){
    if (render != null) {
      render.tickTimeLineAndFrameSequence(timeStamp);
    }
  }

  public void setScenePath(String scenePath){
    if (render != null) {
      render.setScenePath(scenePath);
    }
  }

  public abstract String getLibraryPath();

  public abstract String getScenePath();
}

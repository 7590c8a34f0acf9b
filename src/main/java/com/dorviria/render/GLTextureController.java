/*
 * Binds an XE3DEngine to a GLTextureViewContainer. add() creates an inner IGLRender and installs
 * it on the container; that renderer starts the engine, loads the scene from getScenePath and
 * draws it each frame. Locations uploaded before a scene is loaded are buffered by track id and
 * replayed once onSurfaceCreated loads the scene. remove() detaches the view and resets isCreate
 * and isLoadScene, so a later add() starts the engine again. Subclasses supply the library
 * (assets) path and the scene path.
 */
package com.dorviria.render;

import android.text.TextUtils;

import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.listener.ISurfaceListener;
import com.dorviria.widget.GLTextureView;
import com.dorviria.widget.GLTextureViewContainer;
import com.dorviria.xeengine.XE3DEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * TextureView 控制器
 */
@KeepPublicMemberInterface
public abstract class GLTextureController {

    /**
     * Makes onSurfaceCreated start the engine only once per add/remove cycle.
     */
    private boolean isCreate ;
    private boolean isLoadScene;
    // GLTextureView容器
    private GLTextureViewContainer container;
    // 渲染器
    private GLTextureView.IGLRender mRender;
    /**
     * Pending location per track id while no scene is loaded; a later upload for the same track
     * overwrites the earlier one.
     */
    private Map<Integer, float[]> frames = new HashMap<>();
    /**
     * Built as the current millisecond time, an underscore, then the library path, so each load
     * gets a new id.
     */
    private String sceneId;

    XE3DEngine mXE3DEngine;

    public GLTextureController(GLTextureViewContainer container) {
        this.container = container;
        mXE3DEngine = new XE3DEngine(container.getContext(), "OldGLTextureViewEngine");
    }

    /**
     * 移除渲染TextureView
     */
    public void remove() {
        if (container != null) {
            container.remove();
        }

        isCreate = false;
        isLoadScene = false;
    }

    /** 是否已绑定渲染TextureView */
    public boolean isAddedTextureView() {
        return container != null && container.getChildCount() > 0;
    }

    /**
     * 添加渲染TextureView
     */
    public void add() {

        mRender = new GLRenderImpl();

        if (container != null) {
            container.add();
            container.setGLRender(mRender);
        }
    }


    public void uploadRelationLocation(float [] frame) {
        if (isLoadScene) {
            mXE3DEngine.updateRelationLocation(frame, sceneId);
        } else {
            // Stored under track id 1, the same key uploadRelationLocationWithTrackId(1, ...)
            // uses, so the two overwrite each other.
            frames.put(1, frame);
        }
    }

    public void uploadRelationLocationWithTrackId(int trackid, float [] frame) {

        if (isLoadScene) {
            mXE3DEngine.updateRelationLocationWithTrackId(trackid, frame, sceneId);
        } else {
            frames.put(trackid, frame);
        }
    }


    public void tickTimeLineAndFrameSequence(long time) {
        // Nothing ticks until a scene id exists, set either in setScenePath or when
        // onSurfaceCreated loads a scene.
        if( !TextUtils.isEmpty(sceneId)) {
            mXE3DEngine.tickTimeLineAndFrameSequence(time, 0, sceneId);
        }
    }

    public void setScenePath(String scenePath) {
        // Ignored when empty or equal to getScenePath(); an accepted path loads under a new
        // sceneId but leaves isLoadScene unchanged, so uploads keep following its current value.
        if (TextUtils.isEmpty(scenePath) || TextUtils.equals(scenePath, getScenePath())) {
            return;
        } else {
            sceneId = System.currentTimeMillis() + "_" +getLibraryPath();
            mXE3DEngine.loadSceneWithId(scenePath, sceneId);
        }
    }

    private final class GLRenderImpl implements GLTextureView.IGLRender {

        @Override
        public void onStopRender() {
            // The engine is ended when rendering stops, not in remove().
            mXE3DEngine.endEngine();
        }

        @Override
        public void onSurfaceCreated() {
            // ignore
            if (isCreate) {
                return;
            }
            isCreate = true;
            // set library path
            String libraryPath = getLibraryPath();
            mXE3DEngine.setLibraryPath(libraryPath);

            // run engine
            mXE3DEngine.runEngine();
            // Touch input is routed to the engine's window once it is running.
            container.setTouchEventHandler(mXE3DEngine.getWindow());

            // clear background
            mXE3DEngine.clearBackground();

            // isLoadScene is set only on this path, so uploads reach the engine directly only
            // after a scene has loaded here.
            if (!TextUtils.isEmpty(getScenePath())) {
                isLoadScene = true;
                sceneId = System.currentTimeMillis() + "_" + libraryPath;
                // 加载场景文件
                mXE3DEngine.loadSceneWithId(getScenePath(), sceneId);

                // Replays buffered locations into the new scene; for example frames {1: a, 3: b}
                // becomes two updates with track ids 1 and 3, then the buffer is emptied.
                if(frames != null && frames.size() > 0) {
                    for ( int trackid : frames.keySet()) {
                        mXE3DEngine.updateRelationLocationWithTrackId(trackid, frames.get(trackid), sceneId);
                    }
                    frames.clear();
                }
            }
        }


        @Override
        public void onSurfaceChanged(int width, int height) {
            mXE3DEngine.resizeWindow(width, height);
        }

        @Override
        public void onDrawFrame() {
            // Requests the next frame on every draw, so drawing keeps going; the scene is drawn
            // only once sceneId is set.
            container.requestRender();
            if(!TextUtils.isEmpty(sceneId)) {
                mXE3DEngine.render(sceneId);
            }
        }
    }

    /**
     * set your library path (assets relative path)
     **/
    public abstract String getLibraryPath();

    public abstract String getScenePath();


    public void setSurfaceListener(ISurfaceListener l) {
        if (container != null) {
            container.setSurfaceListener(l);
        }
    }


}

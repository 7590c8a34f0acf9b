/*
 * Connects a RecordTextureView to an XE3DEngine so that a 3D scene is drawn, previewed, recorded
 * and captured. Callers must call config before prepare, because prepare throws without a config.
 * The config call installs a GLRenderImpl on the view. Its first onSurfaceChanged starts the
 * engine, attaches touch input and fires the prepared listener, and each onDrawFrame limits the
 * frame rate, asks for the next frame and renders. Scene loading gives each scene a new id and
 * unloads the previous one. Locations sent before any scene loads are kept and applied at the next
 * load.
 */
package com.dorviria.renderrecorder;

import android.text.TextUtils;

import com.dorviria.KeepInterface;
import com.dorviria.KeepPublicMemberInterface;
import com.dorviria.renderrecorder.controller.IRecordViewController;
import com.dorviria.renderrecorder.interfaces.RecordFinishCallBack;
import com.dorviria.renderrecorder.media.listener.RecordImageCaptureListener;
import com.dorviria.renderrecorder.widget.RecordTextureView;
import com.dorviria.test.Logger;
import com.dorviria.xeengine.XE3DEngine;
import com.dorviria.xeview.GLTextureView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@KeepPublicMemberInterface
public class GLTextureController implements IRecordViewController {
	/**
	 * Set to null by release, after which the preview, recording, capture and duration methods
	 * check for null and do nothing.
	 */
	private RecordTextureView mRecordGLView;

	private XE3DEngine mXE3DEngine;

	private RecordTextureView.Config mConfig;

	private OnPreparedListener mOnPreparedListener;

	private GLTextureView.Renderer mRender;

	private String mScenePath;

	private String mSceneId;

	/**
	 * True once the engine runs on the first surface change. It is reset by onDestroyed and
	 * remove.
	 */
	private boolean isCreated;

	private static final String TAG = GLTextureController.class.getSimpleName();

	public GLTextureController(RecordTextureView glView) {
		this.mRecordGLView = glView;
		mXE3DEngine = new XE3DEngine(glView.getContext(),"RecorderTextureViewEngine");
	}

	/**
	 * Clears both flags so the next surface change starts the engine again. mSceneId and the
	 * buffered location stay as they are.
	 */
	public void remove() {
		if (mRecordGLView != null) {
			mRecordGLView.remove();
		}
		isCreated = false;
		isLoadedScene = false;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void loadScene(String scenePath) {
		mScenePath = scenePath;
		loadScene();
	}

	/**
	 * The location received while no scene was loaded. It is never cleared, so every later load
	 * applies it again.
	 */
	private float[] frame;

	private boolean isLoadedScene;

	@Override
	public void uploadRelationLocation(float[] vec) {
		if (isLoadedScene) {
			mXE3DEngine.updateRelationLocation(vec, mSceneId);
		} else {
			frame = vec;
		}
	}

	/**
	 * Does nothing until a scene is loaded, because the engine needs a scene id.
	 */
	public void tickTimeLineAndFrameSequence(long timeInMillis) {
		if (!TextUtils.isEmpty(mSceneId)) {
			mXE3DEngine.tickTimeLineAndFrameSequence(timeInMillis, 0,
					mSceneId);
		}
	}

	/**
	 * Drops the view and config references but does not end the engine, which only onDestroyed
	 * does. isCreated, isLoadedScene and frame keep their values.
	 */
	@Override
	public void release() {
		Logger.d("controller_track", "release");
		if (mRecordGLView != null) {
			mRecordGLView.release();
			mRecordGLView = null;
		}
				
		mRender = null;
		mConfig = null;
		mScenePath = null;
		mSceneId = null;
	}

	/**
	 * A new renderer is made on each call and replaces the earlier one on the view.
	 */
	@Override
	public void config(RecordTextureView.Config config) {
		if (config == null) {
			throw new IllegalArgumentException("config should not be null");
		}
		mConfig = config;
		mRecordGLView.setOutputPath(getOutputPath());
		mRecordGLView.setLand(false);
		mRecordGLView.setOutputSize(mConfig.outputSize);
		mRender = new GLRenderImpl();
		mRecordGLView.setGLRender(mRender);
		mRecordGLView.setNeedDenoise(config.isNeedDenoise);
	}

	@Override
	public void prepare() {
		if (mConfig == null) {
			throw new IllegalArgumentException(
					"you should call the method config first");
		}
		mRecordGLView.initView();
	}

	@Override
	public void setPreparedListener(OnPreparedListener listener) {
		this.mOnPreparedListener = listener;
	}

	/**
	 * 开始录制
	 */
	@Override
	public void startRecord() {
		// Returns early if recording is already running, so a second call does not restart it.
		if (mRecordGLView == null || mRecordGLView.isRecording()) {
			return;
		}
		mRecordGLView.startRecord();
	}

	@Override
	public String stopRecord() {
		// Gives null when there is no view or nothing is recording.
		if (mRecordGLView != null && mRecordGLView.isRecording()) {
			return mRecordGLView.stopRecord();
		}
		return null;
	}

	@Override
	public XE3DEngine getEngine() {
		return mXE3DEngine;
	}

	/**
	 * 结束录制，完成后回调
	 */
	public void stopRecord(final RecordFinishCallBack callBack) {
		// The callback is never invoked if nothing is recording.
		if (mRecordGLView == null || !mRecordGLView.isRecording()) {
			return;
		}
		mRecordGLView.stopRecord(callBack);
	}

	@Override
	public void stopPreview() {
		if (mRecordGLView != null) {
			mRecordGLView.stopPreview();
		}
	}

	@Override
	public void startPreview() {
		if (mRecordGLView != null) {
			mRecordGLView.startPreview();
		}
	}

	@Override
	public void captureImg(String path,RecordImageCaptureListener listener) {
		if (mRecordGLView != null) {
			mRecordGLView.captureImg(path, listener);
		}
	}
	
	@Override
	public void captureImg(String path) {
		if (mRecordGLView != null) {
			mRecordGLView.captureImg(path,null);
		}
	}

	@Override
	public long getDuration() {
		// Gives -1 after release.
		return mRecordGLView == null ? -1 : mRecordGLView.getRecordDuring();
	}

	private String getOutputPath() {
		return mConfig != null ? mConfig.outputPath : null;
	}

	private final class GLRenderImpl implements GLTextureView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The engine starts on the first change only, and later changes resize its window;
			// onDestroyed lets the next surface start it again.
			if (isCreated) {
				mXE3DEngine.resizeWindow(width, height);
				return;
			}
			isCreated = true;

			// Reads mConfig, so config must be called before the first surface change.
			mXE3DEngine.setLibraryPath(mConfig.libPath);
			mXE3DEngine.runEngine(width, height);
			mRecordGLView.setTouchHandler(mXE3DEngine.getWindow());
			mXE3DEngine.clearBackground();
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared();
				Logger.d("controller_track", "onPrepared");
			}
		}

		/**
		 * Time of the last requestRender. It starts at 0, so the first frame never waits.
		 */
		long mLastRenderTime = 0;

		@Override
		public void onDrawFrame(GL10 gl) {
			long startTime = System.currentTimeMillis();
			// Integer division; at 30 fps each frame gets 33 ms, so if the last render was 20 ms
			// ago, delay is 13 ms.
			int duration = 1000
					/ (mConfig == null ? 30 : mConfig.frameRate);
			// wait out the rest of the frame interval to cap the frame rate
			long delay = duration > startTime - mLastRenderTime ? duration - (startTime - mLastRenderTime)
					: 0;

			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					Logger.printStakeTrace(e);
				}
			}

			// Asks for the next frame from inside this one, which keeps drawing going while the
			// view exists.
			if (mRecordGLView != null) {
				mLastRenderTime = System.currentTimeMillis();
				mRecordGLView.requestRender();
			}

			if (!TextUtils.isEmpty(mSceneId)) {
				mXE3DEngine.render(mSceneId);
			} else {
				mXE3DEngine.render();
			}
		}

		@Override
		public void onDestroyed() {
			mXE3DEngine.endEngine();
			isCreated = false;
			Logger.d("controller_track", "onStopRender");
		}
	}

	/**
	 * Reads mConfig.outputSize and mRecordGLView directly, so it needs both config and a view.
	 */
	private void printViewInfo() {
		Logger.d("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		Logger.d("§渲染环境§");
		Logger.d("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		Logger.d("[Render View]", mRecordGLView.getClass().getName());
		Logger.d("[Render View Size] W:" + mRecordGLView.getWidth() + " H:"
				+ mRecordGLView.getHeight());
		Logger.d("[Render Size] W:" + mConfig.outputSize.x + " H:"
				+ mConfig.outputSize.y);
		Logger.d("[Max FPS] W:" + mConfig.frameRate);
		Logger.d("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
	}

	/**
	 * Without a config, nothing loads and the saved path is not tried again on its own.
	 */
	private void loadScene() {
		if (mConfig==null) {
			return;
		}
		String modelPath = mConfig.libPath;
		String path = mScenePath;
		String lastId = mSceneId;
		// The id joins the current millisecond time and libPath. mSceneId changes only when a
		// scene loads, so an empty path leaves the loaded scene in place.
		String id = System.currentTimeMillis() + "_" + modelPath;
		if (!TextUtils.isEmpty(path)) {
			mSceneId = id;
			isLoadedScene = true;
			Logger.e("last id :", lastId, ",now id:", id, ",scenePath:", path);
			// The old scene is unloaded before the new one loads, so only one scene id is active.
			if (lastId != null) {
				mXE3DEngine.unloadScene(lastId);
			}
			mXE3DEngine.loadSceneWithId(path, id);
			if (frame!=null) {
				mXE3DEngine.updateRelationLocation(frame, id);
			}	
		}
	}

	@Override
	public void unloadScene() {
		String lastId = mSceneId;
		// mSceneId is cleared, so rendering and ticks stop passing the unloaded id, and locations
		// wait for the next load.
		if (!TextUtils.isEmpty(lastId)) {
			if (mRecordGLView!=null) {
				mRecordGLView.clearScreen();
			}
			mXE3DEngine.unloadScene(lastId);
			mSceneId = null;
			isLoadedScene = false;
		}
	}

	/**
	 * onPrepared fires each time the engine starts in onSurfaceChanged. onError is never called in
	 * this class.
	 */
	@KeepInterface
	public interface OnPreparedListener {
		void onPrepared();

		void onError();
	}
}

/*
 * Declares what a recording-view controller offers: loading and unloading scenes,
 * relation-location and timeline updates, configuration, lifecycle hooks, preview control,
 * starting and stopping recording, frame capture and recording duration. In GLTextureController,
 * config must come before prepare, and the prepared listener fires once the engine has started on
 * a surface.
 */
package com.dorviria.renderrecorder.controller;

import com.dorviria.KeepInterface;
import com.dorviria.renderrecorder.GLTextureController;
import com.dorviria.renderrecorder.media.listener.RecordImageCaptureListener;
import com.dorviria.renderrecorder.widget.RecordTextureView;
import com.dorviria.xeengine.XE3DEngine;

@KeepInterface
public interface IRecordViewController {

	/**
	 * 加载场景模型
	 */
	void loadScene(String path);

	/**
	 * 卸载场景模型
	 */
	void unloadScene();
	
	
	public void uploadRelationLocation(float[] vec);
	
	public void tickTimeLineAndFrameSequence(long timeInMillis);
	
	void config(RecordTextureView.Config config);

	void onCreate();

	void onStart();

	void onResume();

	void onDestroy();

	void release();
	
	public void stopPreview();
	
	public void startPreview();

	void prepare();

	void setPreparedListener(GLTextureController.OnPreparedListener listener);

	/**
	 * 开始录制
	 */
	void startRecord();

	/**
	 * 结束录制
	 */
	String stopRecord();

	public XE3DEngine getEngine();

	/**
	 * 生成一帧图片
	 */
	void captureImg(String path);
	
	void captureImg(String path,RecordImageCaptureListener listener);

	/**
	 * 获取录制时间
	 */
	long getDuration();
	
	
}

package com.dorviria.renderrecorder.interfaces;

import android.graphics.Point;
import android.graphics.SurfaceTexture;

/**
 * Source of a SurfaceTexture, with the preview and output sizes that go with it.
 */
public interface ITextureProvider {

	public SurfaceTexture open();

	public void close();

	/**
	 * get current preivew size
	 * 
	 * @return preview size
	 */
	public Point getPreviewSize();

	/**
	 * get current output size
	 * 
	 * @return output size
	 */
	public Point getOutputSize();

	public boolean frame();
	
	public boolean isLandScap();
	
	public long getTimeStamp();

}

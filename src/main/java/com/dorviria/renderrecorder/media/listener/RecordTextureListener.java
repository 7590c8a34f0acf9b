/*
 * Callbacks for a source SurfaceTexture becoming available, with its width and height, and for its
 * being destroyed.
 */
package com.dorviria.renderrecorder.media.listener;

import android.graphics.SurfaceTexture;

import com.dorviria.KeepInterface;

@KeepInterface
public interface RecordTextureListener {
	 public void onOriginTextureDestroyed(SurfaceTexture surface) ;
	 
	 public void onOriginTextureAvailable(SurfaceTexture surface,int width,int height);
}

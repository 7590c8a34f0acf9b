/*
 * Receives the path string after a frame capture finishes.
 */
package com.dorviria.renderrecorder.media.listener;

import com.dorviria.KeepInterface;

@KeepInterface
public interface RecordImageCaptureListener {
	void onImageCaptured(String path);
}

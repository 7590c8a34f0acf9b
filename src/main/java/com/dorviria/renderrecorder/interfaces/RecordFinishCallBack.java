/*
 * Receives a path string when a stop-with-callback recording finishes.
 */
package com.dorviria.renderrecorder.interfaces;

import com.dorviria.KeepInterface;

@KeepInterface
public interface RecordFinishCallBack {
	void onFinish(String path);
}

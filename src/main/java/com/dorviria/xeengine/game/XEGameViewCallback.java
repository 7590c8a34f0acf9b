/*
 * Declares the callbacks a game view host implements to receive the render view, engine start or
 * failure reason, render size changes and library download progress.
 */
package com.dorviria.xeengine.game;

import android.view.View;

import com.dorviria.xeengine.XE3DEngine;

public interface XEGameViewCallback {
	public void onRenderViewCreate(View view);
	public void onStart(XE3DEngine aEngine);
	public void onStartFailed(String aFailedReason);
	public void onRenderSizeChaged(int aWidth, int aHeight);
	public void onEngineDynamicLinkLibraryDownloadProcess(int aStatus, double aProcess);
}

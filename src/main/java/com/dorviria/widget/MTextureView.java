package com.dorviria.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import com.dorviria.xeengine.xnative.ITouchEventHandler;

/**
 * TextureView that is its own SurfaceTextureListener and hands touches to getEventHandler(). With
 * an output size set, touches are scaled from view size to that size; otherwise the handler scales
 * them by this view.
 */
public abstract class MTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private boolean mTouchModeEnable = true;
    private Point mOutputSize;

    public MTextureView(Context context) {
        this(context, null);
    }

    public MTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    protected abstract ITouchEventHandler getEventHandler();

    public void setOutoutSize(Point outputSize) {
        mOutputSize = outputSize;
    }

    public void setTouchModeEnable(boolean enable) {
        mTouchModeEnable = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchModeEnable) {
            return false;
        }
        ITouchEventHandler handler = getEventHandler();
        if (handler == null) {
            return false;
        }
        if (mOutputSize != null) {
            handler.handleTouchEvent(event, (float) mOutputSize.x / getWidth(), (float) mOutputSize.y / getHeight());
        } else {
            handler.handleTouchEvent(event, this);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

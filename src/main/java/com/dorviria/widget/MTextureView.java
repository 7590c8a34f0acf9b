/*
 * A TextureView base that listens to its own surface texture and hands each touch to the handler a
 * subclass supplies, passing itself so the handler can scale by this view's size. The surface
 * callbacks do nothing beyond letting the texture be released.
 */
package com.dorviria.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import com.dorviria.xeengine.xnative.ITouchEventHandler;

/**
 * TextureView that is its own SurfaceTextureListener and hands touches to getEventHandler(), which
 * scales them by this view.
 */
public abstract class MTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public MTextureView(Context context) {
        this(context, null);
    }

    public MTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering itself here means the surface callbacks below run without any setup by the
        // caller.
        setSurfaceTextureListener(this);
    }

    protected abstract ITouchEventHandler getEventHandler();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ITouchEventHandler handler = getEventHandler();
        if (handler == null) {
            // Returning false leaves the touch unconsumed, so Android stops sending this view the
            // rest of a gesture whose down event found no handler.
            return false;
        }
        handler.handleTouchEvent(event, this);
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
        // Returning true lets TextureView release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

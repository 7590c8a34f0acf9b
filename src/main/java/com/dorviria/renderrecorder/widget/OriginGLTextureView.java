/*
 * A GL texture view that passes its surface-texture lifecycle to an optional RecordTextureListener
 * so the texture it renders into can feed a recorder. On the available event, it queues a
 * transparent clear on the GL thread, notifies the listener, then runs the base setup. On
 * destruction, it notifies the listener before the base class handles the surface.
 */
package com.dorviria.renderrecorder.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.dorviria.renderrecorder.media.listener.RecordTextureListener;
import com.dorviria.xeview.GLTextureView;

/**
 * 录制的数据需要使用
 */
public class OriginGLTextureView extends GLTextureView {
    private static final String TAG = OriginGLTextureView.class.getCanonicalName();

    /**
     * Optional; when it is null, the lifecycle callbacks only run the base class code.
     */
    private RecordTextureListener mRecordTextureListener;

    public OriginGLTextureView(Context context) {
        super(context);
    }

    public void setRecordTextureListener(RecordTextureListener recordTextureListener) {
        this.mRecordTextureListener = recordTextureListener;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture renderTexture, int width, int height) {
        // The clear colour is white with zero alpha, so uncovered areas stay transparent. It is set
        // on the GL thread, which holds the context.
        queueEvent(() -> {
            GLES20.glClearColor(1f, 1f, 1f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        });
        // The listener receives the texture before the base class sets it up, so the recorder can
        // attach to it first.
        if (mRecordTextureListener != null) {
            mRecordTextureListener.onOriginTextureAvailable(renderTexture, width, height);
        }
        super.onSurfaceTextureAvailable(renderTexture, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The listener may release the surface here, as RecordTextureView does, before the base
        // class returns its result.
        if (mRecordTextureListener != null) {
            mRecordTextureListener.onOriginTextureDestroyed(surface);
        }
        return super.onSurfaceTextureDestroyed(surface);
    }
}

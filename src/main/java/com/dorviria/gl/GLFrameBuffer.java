/*
 * Owns one framebuffer object with an RGBA texture as its colour attachment and a 16-bit depth
 * renderbuffer, so a caller can render offscreen and then use the texture. The constructor only
 * stores the size. activateFrameBuffer, called with a GL context current, deletes any previous
 * objects and makes new ones, and destroyBuffer deletes them.
 */
package com.dorviria.gl;

import android.opengl.GLES20;

/**
 * A framebuffer that renders into a texture of a size, with a depth buffer.
 */
public class GLFrameBuffer {
    private int mWidth;
    private int mHeight;
    private int[] mFrameBuffer;
    private int[] mTextureOut;
    private int[] mDepthBuffer;

    /**
     * Makes no GL calls, so it can run without a current context; until activateFrameBuffer
     * replaces it, the getters report this size.
     */
    public GLFrameBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Makes the texture and framebuffer of this size in the current GL context, replacing the
     * previous ones.
     */
    public void activateFrameBuffer(int width, int height) {
        destroyBuffer();
        mWidth = width;
        mHeight = height;
        mFrameBuffer = new int[1];
        mTextureOut = new int[1];
        mDepthBuffer = new int[1];
        GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
        GLES20.glGenTextures(1, mTextureOut, 0);
        GLES20.glGenRenderbuffers(1, mDepthBuffer, 0);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureOut[0]);
        // Null data allocates storage without filling it, at 4 bytes per pixel, so 720x1280 takes
        // 3,686,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        // Linear filtering and clamping to the edge; GL ES 2 needs clamping for textures whose
        // sides are not powers of two, such as 720x1280.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBuffer[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                mTextureOut[0], 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
                mDepthBuffer[0]);
        // Everything is unbound afterwards, so later drawing goes wherever the caller binds rather
        // than into this buffer by accident.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The framebuffer's handle, or null before activateFrameBuffer.
     */
    public int[] getFrameBuffer() {
        return mFrameBuffer;
    }

    public int[] getTextureOut() {
        return mTextureOut;
    }

    public int getBufferWidth() {
        return mWidth;
    }

    public int getBufferHeight() {
        return mHeight;
    }

    public void destroyBuffer() {
        // The null check lets destroyBuffer run before any activation, or twice in a row, without
        // deleting anything.
        if (mFrameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffer, 0);
            GLES20.glDeleteTextures(1, mTextureOut, 0);
            GLES20.glDeleteRenderbuffers(1, mDepthBuffer, 0);
            mFrameBuffer = null;
            mTextureOut = null;
            mDepthBuffer = null;
        }
    }
}

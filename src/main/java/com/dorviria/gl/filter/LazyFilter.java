/*
 * Implements IRenderer with a pass-through OpenGL ES 2 program whose fragment shader writes the
 * sampled texel unchanged. create compiles and links the program and looks up its locations,
 * sizeChanged sets the viewport, draw samples a texture over a full-screen quad, and destroy
 * deletes the program. All of them need a current GL context, and draw needs create to have run
 * first.
 */
package com.dorviria.gl.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport, as it is.
 */
public class LazyFilter implements IRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aCoord;\n"
                    + "varying vec2 vCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vCoord = aCoord;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vCoord;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(uTexture, vCoord);\n"
                    + "}\n";
    /**
     * Two triangles as a strip covering clip space from -1 to 1, in the order bottom-left,
     * bottom-right, top-left, top-right.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates in the same order as POSITIONS, so texel (0,0) lands at the bottom-left
     * corner and the texture is drawn unflipped in GL's convention.
     */
    private static final float[] COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer mPositions = floatBuffer(POSITIONS);
    private final FloatBuffer mCoords = floatBuffer(COORDS);
    private int mProgram;
    private int mPositionLocation;
    private int mCoordLocation;
    private int mTextureLocation;

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct and in native order, as GL reads client-side arrays from native memory; at 4
        // bytes per float, eight floats take 32 bytes, and position(0) makes GL read from the
        // start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void create() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);
        GLES20.glLinkProgram(mProgram);
        // Deleting the shaders after linking only marks them, and the linked program keeps
        // working.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mCoordLocation = GLES20.glGetAttribLocation(mProgram, "aCoord");
        mTextureLocation = GLES20.glGetUniformLocation(mProgram, "uTexture");
    }

    @Override
    public void sizeChanged(int viewWidth, int viewHeight) {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public void draw(int textureId) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, the unit bound just above.
        GLES20.glUniform1i(mTextureLocation, 0);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, mPositions);
        GLES20.glEnableVertexAttribArray(mCoordLocation);
        GLES20.glVertexAttribPointer(mCoordLocation, 2, GLES20.GL_FLOAT, false, 0, mCoords);
        // Four vertices as a strip make two triangles, from vertices 0, 1, 2 and 1, 2, 3.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes and the texture are unbound afterwards, so the next renderer in this context
        // starts without this filter's bindings.
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mCoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(mProgram);
        // glDeleteProgram ignores 0, so a second destroy does nothing.
        mProgram = 0;
    }
}

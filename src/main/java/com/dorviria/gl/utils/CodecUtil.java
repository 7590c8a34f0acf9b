/*
 * Fetches a MediaCodec input or output buffer by index. It uses the per-index getters on API 21
 * (LOLLIPOP) and newer, and the buffer arrays on older releases.
 */
package com.dorviria.gl.utils;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

public class CodecUtil {

    public static ByteBuffer getInputBuffer(MediaCodec codec, int index) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        } else {
            // Indexes the array directly, so an out-of-range index throws
            // ArrayIndexOutOfBoundsException.
            return codec.getInputBuffers()[index];
        }

    }

    public static ByteBuffer getOutputBuffer(MediaCodec codec, int index) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        } else {
            return codec.getOutputBuffers()[index];
        }
    }

}

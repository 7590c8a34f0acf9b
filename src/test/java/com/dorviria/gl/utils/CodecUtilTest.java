/*
 * Checks that CodecUtil's buffer getters return the codec's own buffers. Bytes written through the
 * input getter must appear in the buffer the output getter returns, using Robolectric's encoder.
 */
package com.dorviria.gl.utils;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilTest {

    @Test
    public void buffersAreTheCodecsOwn() throws Exception {
        // Robolectric's codec copies each input buffer to an output buffer.
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // A timeout of 0 means no waiting; the test relies on an input buffer being free right
        // after start.
        int in = codec.dequeueInputBuffer(0);
        CodecUtil.getInputBuffer(codec, in).put(new byte[]{7, 8, 9});
        codec.queueInputBuffer(in, 0, 3, 0, 0);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The first output dequeue reports the format change before any data, and the queued bytes
        // come on the second.
        assertEquals(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, codec.dequeueOutputBuffer(info, 0));
        int out = codec.dequeueOutputBuffer(info, 0);
        ByteBuffer output = CodecUtil.getOutputBuffer(codec, out);
        assertEquals(3, info.size);
        // Absolute index 2 holds the third byte written, 9, which shows the data reached the
        // buffer the getter returned.
        assertEquals(9, output.get(2));
        codec.release();
    }
}

/*
 * Checks MuxerBase's handling of a sample written while a second track is still to come. It builds
 * a muxer for two tracks and adds only video. It writes a key frame, overwrites the caller's
 * buffer, then adds audio, writes one sample and releases. The file holding exactly "keypcm" shows
 * the early sample was copied when written, not read from the reused buffer, and reached the file
 * ahead of the audio sample.
 */
package com.dorviria.renderrecorder.xerecorder.record.recorder;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuxerBaseTest {

    @Test
    public void sampleWrittenBeforeLastTrackReachesTheFileFirst() throws Exception {
        File file = File.createTempFile("muxer", ".mp4");
        MuxerBase muxer = new MuxerBase(file.getPath(), 2, 0);
        int video = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64));
        ByteBuffer keyFrame = ByteBuffer.wrap("key".getBytes(StandardCharsets.US_ASCII));
        muxer.writeSampleData(video, keyFrame, info(3, MediaCodec.BUFFER_FLAG_KEY_FRAME));
        // The codec reuses its output buffer once the sample is handed on.
        keyFrame.put(0, (byte) 'x');

        int audio = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1));
        muxer.writeSampleData(audio, ByteBuffer.wrap("pcm".getBytes(StandardCharsets.US_ASCII)), info(3, 0));
        muxer.release();

        assertArrayEquals("keypcm".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(file.toPath()));
    }

    /**
     * Offset 0, the given size, presentation time 0 and the given flags.
     */
    private static MediaCodec.BufferInfo info(int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, 0, flags);
        return info;
    }
}

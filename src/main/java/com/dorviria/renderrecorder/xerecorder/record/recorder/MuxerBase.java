package com.dorviria.renderrecorder.xerecorder.record.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An MP4 file written by MediaMuxer from several encoders' threads. It starts once every expected
 * track is added; samples that come before that are dropped.
 */
public class MuxerBase {
    private final MediaMuxer mMuxer;
    private final int mTrackCount;
    private int mAddedTracks;
    private boolean mStarted;

    public MuxerBase(String outputPath, int trackCount, int rotation) throws IOException {
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mMuxer.setOrientationHint(rotation);
        mTrackCount = trackCount;
    }

    public synchronized int addTrack(MediaFormat format) {
        int track = mMuxer.addTrack(format);
        if (++mAddedTracks == mTrackCount) {
            mMuxer.start();
            mStarted = true;
        }
        return track;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mStarted) {
            mMuxer.writeSampleData(track, data, info);
        }
    }

    public synchronized void release() {
        if (mStarted) {
            mMuxer.stop();
            mStarted = false;
        }
        mMuxer.release();
    }
}

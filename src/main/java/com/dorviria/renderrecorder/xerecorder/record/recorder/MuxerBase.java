/*
 * Wraps a MediaMuxer writing an MPEG-4 file, which accepts samples only between start and stop and
 * needs every track added before start. addTrack starts it when the trackCount-th track arrives,
 * then writes the samples that writeSampleData had to hold, in arrival order; after that, samples
 * go straight through. Every method locks the object, so encoder threads can call them at the same
 * time.
 */
package com.dorviria.renderrecorder.xerecorder.record.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP4 file written by MediaMuxer from several encoders' threads. It starts once every expected
 * track is added; samples that come before that are kept, a copy of each, and written in order
 * once it starts.
 */
public class MuxerBase {
    private final MediaMuxer mMuxer;
    private final int mTrackCount;
    private int mAddedTracks;
    private boolean mStarted;
    private final List<Sample> mPending = new ArrayList<>();

    public MuxerBase(String outputPath, int trackCount, int rotation) throws IOException {
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mMuxer.setOrientationHint(rotation);
        mTrackCount = trackCount;
    }

    public synchronized int addTrack(MediaFormat format) {
        int track = mMuxer.addTrack(format);
        // For example, with trackCount 2: the video format makes 1 and its samples wait; the audio
        // format makes 2, which starts the muxer and flushes the waiting video samples.
        if (++mAddedTracks == mTrackCount) {
            mMuxer.start();
            mStarted = true;
            for (Sample sample : mPending) {
                mMuxer.writeSampleData(sample.track, sample.data, sample.info);
            }
            mPending.clear();
        }
        return track;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mStarted) {
            mMuxer.writeSampleData(track, data, info);
            return;
        }
        // Copied, because the caller may hand its buffer back once this returns.
        mPending.add(new Sample(track, data, info));
    }

    public synchronized void release() {
        // Stops only after a start, since MediaMuxer throws on stop when it was never started.
        if (mStarted) {
            mMuxer.stop();
            mStarted = false;
        }
        mMuxer.release();
    }

    private static final class Sample {
        final int track;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        Sample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.track = track;
            // Copies the remaining bytes without moving the source's position, and flip readies
            // the copy for reading from 0.
            this.data = ByteBuffer.allocate(data.remaining()).put(data.duplicate());
            this.data.flip();
            // The offset becomes 0 because the copy starts at the sample's first byte.
            this.info.set(0, this.data.remaining(), info.presentationTimeUs, info.flags);
        }
    }
}

package com.dorviria.renderrecorder.xerecorder.record.recorder;

import java.nio.ByteBuffer;

/**
 * One packet of media data with its size, offset, flags and presentation time in microseconds.
 */
public class PacketData {
    private final ByteBuffer mFrameBuffer;
    private int mSize;
    private int mOffset;
    private int mFlags;
    private long mPresentationTimeUs;

    public PacketData(int capacity) {
        mFrameBuffer = ByteBuffer.allocate(capacity);
    }

    public ByteBuffer getFrameBuffer() {
        return mFrameBuffer;
    }

    /**
     * The decode time is not kept: the encoder and muxer order samples by presentation time.
     */
    public void setBuffInfo(int size, int offset, int flags, long presentationTimeUs, long decodeTimeUs) {
        mSize = size;
        mOffset = offset;
        mFlags = flags;
        mPresentationTimeUs = presentationTimeUs;
    }

    public int getSize() {
        return mSize;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getFlags() {
        return mFlags;
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }
}

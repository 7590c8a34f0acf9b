/*
 * Runs two MediaCodec encoders into one MuxerBase: H.264 video, fed either by rendering into its
 * input surface or by putVideoData, and AAC audio, fed by putAudioData. startEncoding configures
 * both and starts a thread that drains video output, while audio output is drained on the caller's
 * thread after each chunk it feeds. write rebases every timestamp on the first sample written and
 * divides it by the speed. stopEncoding sends end of stream to both encoders, waits for their
 * output, releases everything and reports completion only if the muxer had started.
 */
package com.dorviria.renderrecorder.xerecorder.record.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.dorviria.gl.utils.CodecUtil;
import com.dorviria.renderrecorder.xerecorder.record.recorder.MuxerBase;
import com.dorviria.renderrecorder.xerecorder.record.recorder.PacketData;
import com.dorviria.test.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes H.264 video, from an input surface or from putVideoData, and AAC audio from
 * putAudioData, and muxes both into the output MP4. Video output is drained on its own thread,
 * audio output after each packet. Timestamps start at the first sample and are divided by the
 * recorder speed.
 */
public class MMediaEncoderWrapper extends BasicMediaEncoderWrapper {
    private static final String TAG = "MMediaEncoderWrapper";
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";
    private static final long TIMEOUT_US = 10000;
    /** How long stopping waits for an encoder's end of stream: 100 tries of TIMEOUT_US. */
    private static final int END_OF_STREAM_TRIES = 100;

    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;
    private Surface mVideoCodecSurface;
    private MuxerBase mMuxer;
    private Thread mVideoDrainThread;
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    /**
     * Divides output timestamps: at 2, a sample 500,000 us after the first one is written at
     * 250,000 us.
     */
    private float mRecorderSpeed = 1f;
    /**
     * Negative until write sees the first sample; both encoders' output reads and sets it under
     * the object lock.
     */
    private long mFirstTimeUs = -1;

    public void setRecorderSpeed(float speed) {
        mRecorderSpeed = speed;
    }

    /**
     * The surface to render video into once encoding started with the surface color format.
     */
    public Surface getVideoCodecSurface() {
        return mVideoCodecSurface;
    }

    @Override
    public boolean startEncoding() {
        try {
            exitFlag = false;
            // An outside MuxerBase, if given, is used in place of a file; otherwise the file
            // expects 2 tracks, video and audio, and starts only once both have arrived.
            mMuxer = mediaPacketDataOutter != null ? mediaPacketDataOutter
                    : new MuxerBase(mOutputFilePath, 2, mediaVideoRotation);

            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, mediaVideoWidth, mediaVideoHeight);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mediaVideoColorFormat == FMT_COLORFORMAT_SURFACE
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mediaVideoBitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mediaVideoFps);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mediaVideoGopSize);
            mVideoCodec = MediaCodec.createEncoderByType(VIDEO_MIME);
            mVideoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (mediaVideoColorFormat == FMT_COLORFORMAT_SURFACE) {
                // The input surface must be made after configure and before start; while it is
                // set, putVideoData feeds nothing.
                mVideoCodecSurface = mVideoCodec.createInputSurface();
            }
            mVideoCodec.start();

            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, mediaAudioSampleRate, mediaAudioSampleChannels);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mediaAudioBitrate);
            // 8 bits map to 8-bit PCM and any other value to 16-bit.
            audioFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, mediaAudioSampleBits == 8
                    ? android.media.AudioFormat.ENCODING_PCM_8BIT : android.media.AudioFormat.ENCODING_PCM_16BIT);
            mAudioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
            mAudioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioCodec.start();
        } catch (IOException | RuntimeException e) {
            error("start encoding failed: " + e);
            // A failure anywhere releases what was made so far, starts no drain thread and returns
            // false.
            release();
            return false;
        }
        mVideoDrainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With untilEndOfStream, this loop runs until the video end of stream, or until
                // stopEncoding sets exitFlag and output stays idle.
                drain(mVideoCodec, true);
            }
        }, "VideoEncoderDrain");
        mVideoDrainThread.start();
        return true;
    }

    /**
     * Ends both streams, waits for their last samples, closes the file and reports completion.
     */
    @Override
    public void stopEncoding() {
        if (mVideoCodec != null && mVideoDrainThread != null) {
            try {
                if (mVideoCodecSurface != null) {
                    // A surface-fed encoder takes end of stream through signalEndOfInputStream,
                    // while a buffer-fed one needs an empty buffer carrying the flag.
                    mVideoCodec.signalEndOfInputStream();
                } else {
                    queueEndOfStream(mVideoCodec);
                }
            } catch (RuntimeException e) {
                error("end of video stream failed: " + e);
            }
            // Set after the end of stream is sent: it stops further feeding and lets the drain
            // thread give up after 100 empty polls of 10 ms, about one second, if the end never
            // comes.
            exitFlag = true;
            try {
                mVideoDrainThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, and stopping goes on to audio
                // without waiting further.
                Thread.currentThread().interrupt();
            }
        }
        // Under the lock, so no putAudioData runs between queueing the audio end of stream and
        // draining up to it.
        synchronized (this) {
            if (mAudioCodec != null) {
                try {
                    queueEndOfStream(mAudioCodec);
                    drain(mAudioCodec, true);
                } catch (RuntimeException e) {
                    error("end of audio stream failed: " + e);
                }
            }
        }
        // Read before release drops the muxer; false means the muxer never started, so no
        // completion is reported.
        boolean complete = mMuxer != null && mMuxer.isStarted();
        release();
        if (complete && mediaEncoderCompleteListener != null) {
            mediaEncoderCompleteListener.onComplete();
        }
    }

    @Override
    public synchronized void putVideoData(PacketData iFrameVideo) {
        if (mVideoCodec != null && mVideoCodecSurface == null && !exitFlag) {
            feed(mVideoCodec, iFrameVideo, 0, iFrameVideo.getPresentationTimeUs());
        }
    }

    /**
     * Feeds the packet in as many input buffers as it needs, each stamped with the time of its
     * first sample, and writes what the encoder gives back.
     */
    @Override
    public synchronized void putAudioData(PacketData audioData) {
        if (mAudioCodec == null || exitFlag) {
            return;
        }
        // Bytes per second of PCM: 44,100 Hz, 2 channels and 16 bits give 44,100 * 2 * 2 =
        // 176,400. Math.max keeps sample sizes below 8 bits from giving 0.
        int bytesPerSecond = mediaAudioSampleRate * mediaAudioSampleChannels * Math.max(1, mediaAudioSampleBits / 8);
        int fed = 0;
        while (fed < audioData.getSize()) {
            // Each chunk's time is the packet's time plus the duration of the bytes before it:
            // after 4,096 bytes at 176,400 bytes per second, 4,096,000,000 / 176,400 = 23,219 us.
            // The long constant keeps the product from overflowing int.
            long presentationTimeUs = audioData.getPresentationTimeUs() + fed * 1000000L / bytesPerSecond;
            int chunk = feed(mAudioCodec, audioData, fed, presentationTimeUs);
            if (chunk <= 0) {
                // No input buffer freed up within the timeout, so the rest of the packet is
                // dropped.
                break;
            }
            fed += chunk;
            // Drains without waiting after each chunk, so output buffers free up for the next
            // input.
            drain(mAudioCodec, false);
        }
    }

    /**
     * Queues the packet's bytes from skip on into one input buffer, as many as fit, and gives
     * their count; 0 when no input buffer is free.
     */
    private int feed(MediaCodec codec, PacketData data, int skip, long presentationTimeUs) {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return 0;
            }
            ByteBuffer input = CodecUtil.getInputBuffer(codec, index);
            input.clear();
            int size = Math.min(data.getSize() - skip, input.remaining());
            // A duplicate, so the packet's own position and limit stay as they were.
            ByteBuffer source = data.getFrameBuffer().duplicate();
            source.position(data.getOffset() + skip);
            source.limit(data.getOffset() + skip + size);
            input.put(source);
            // Every chunk carries the packet's flags.
            codec.queueInputBuffer(index, 0, size, presentationTimeUs, data.getFlags());
            return size;
        } catch (RuntimeException e) {
            error("feeding failed: " + e);
            return 0;
        }
    }

    private void queueEndOfStream(MediaCodec codec) {
        // If no input buffer frees up within the timeout, no end of stream is queued and drain
        // ends by its idle limit.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Writes the codec's output to the muxer, then returns when nothing is left, or with
     * untilEndOfStream at the end of stream. Video waits for that as long as exitFlag is unset,
     * after which, like audio, it gives up once nothing comes for END_OF_STREAM_TRIES.
     */
    private void drain(MediaCodec codec, boolean untilEndOfStream) {
        // Picks the track by comparing against the video codec, so one loop serves both encoders.
        boolean video = codec == mVideoCodec;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int idleTries = 0;
        while (true) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            } catch (RuntimeException e) {
                error("draining failed: " + e);
                return;
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without untilEndOfStream, returns on the first empty poll. Otherwise it counts
                // empty polls, for video only once exitFlag is set, and stops at
                // END_OF_STREAM_TRIES. idleTries is not reset when output arrives, so it counts
                // every empty poll of the call.
                if (!untilEndOfStream || ((!video || exitFlag) && ++idleTries >= END_OF_STREAM_TRIES)) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Each encoder reports its format before its first output, and adding it starts
                // the muxer once both tracks are in.
                int track = mMuxer.addTrack(codec.getOutputFormat());
                if (video) {
                    mVideoTrack = track;
                } else {
                    mAudioTrack = track;
                }
            } else if (index >= 0) {
                write(codec, index, info, video ? mVideoTrack : mAudioTrack);
                // The output buffer goes back to the codec right after write, which is why
                // MuxerBase copies samples it cannot write yet.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void write(MediaCodec codec, int index, MediaCodec.BufferInfo info, int track) {
        // Config buffers are skipped because the muxer takes that data from the track format
        // passed to addTrack.
        if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        long presentationTimeUs;
        synchronized (this) {
            if (mFirstTimeUs < 0) {
                mFirstTimeUs = info.presentationTimeUs;
            }
            // For example, with the first sample at 2,000,000 us, this one at 2,500,000 us and
            // speed 1, it is written at 500,000 us.
            presentationTimeUs = (long) ((info.presentationTimeUs - mFirstTimeUs) / mRecorderSpeed);
        }
        // A sample from the other encoder that is older than the first one written would get a
        // negative time, and is dropped.
        if (presentationTimeUs < 0) {
            return;
        }
        ByteBuffer output = CodecUtil.getOutputBuffer(codec, index);
        output.position(info.offset);
        output.limit(info.offset + info.size);
        info.presentationTimeUs = presentationTimeUs;
        mMuxer.writeSampleData(track, output, info);
    }

    private void error(String message) {
        Logger.e(TAG, message);
        if (mediaEncoderErrorListener != null) {
            mediaEncoderErrorListener.onError(0, -1, message);
        }
    }

    private static void release(MediaCodec codec) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
                // Not started.
            }
            codec.release();
        }
    }

    private void release() {
        // Codecs are released before the muxer, and the surface reference is dropped, so
        // getVideoCodecSurface gives null after stopping.
        release(mVideoCodec);
        mVideoCodec = null;
        release(mAudioCodec);
        mAudioCodec = null;
        if (mMuxer != null) {
            mMuxer.release();
            mMuxer = null;
        }
        mVideoCodecSurface = null;
    }
}

/*
 * Abstract base for media encoders that holds their configuration and collaborators until a
 * subclass starts encoding. Callers fill video and audio parameters through single-field setters
 * or the grouped setVideoInfo and setAudioInfo. They also attach progress, error and complete
 * listeners, an output path and a MuxerBase, then call startEncoding. Frames arrive through
 * putVideoData and putAudioData until stopEncoding. This class only stores these values;
 * subclasses read the package-private fields directly and decide how they are used.
 */
package com.dorviria.renderrecorder.xerecorder.record.encoder;

import com.dorviria.renderrecorder.xerecorder.record.recorder.MuxerBase;
import com.dorviria.renderrecorder.xerecorder.record.recorder.PacketData;

import java.security.InvalidParameterException;

public abstract class BasicMediaEncoderWrapper {
    /**
     * Protected so subclasses can poll it; only setExitFlag changes it here.
     */
    protected boolean exitFlag = false;

    /**
     * Codes for mediaVideoColorFormat; this class stores whatever code it is given without
     * checking it against these values.
     */
    public final static int FMT_COLORFORMAT_YV12 = 0;
    public final static int FMT_COLORFORMAT_NV12 = 1;
    public final static int FMT_COLORFORMAT_NV21 = 2;
    public final static int FMT_COLORFORMAT_RGBA = 3;
    public final static int FMT_COLORFORMAT_SURFACE = 4;

    OnMediaEncoderProgressListener mediaEncoderProgressListener;
    OnMediaEncoderErrorListener mediaEncoderErrorListener;
    OnMediaEncoderCompleteListener mediaEncoderCompleteListener;
    String mOutputFilePath = null;
    /**
     * Stored for subclasses; this class never calls it.
     */
    MuxerBase mediaPacketDataOutter;

    //av packetData infos
    int mediaVideoWidth;
    int mediaVideoHeight;
    int mediaVideoFps;
    int mediaVideoBitrate;
    int mediaVideoGopSize;
    int mediaVideoRotation;
    int mediaVideoColorFormat;
    int mediaAudioSampleRate;
    int mediaAudioSampleChannels;
    int mediaAudioSampleBits;
    int mediaAudioBitrate;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    BasicMediaEncoderWrapper() {

    }

    public void setExitFlag(boolean flag) {

        exitFlag = flag;
    }

    public void setMediaPacketDataOutter(MuxerBase mediaPacketDataOutter) {
        this.mediaPacketDataOutter = mediaPacketDataOutter;
    }

    /**
     * The field is assigned before the null check, so a null argument still clears any earlier
     * path before the exception is thrown.
     */
    public void setMediaOutputPath(String outputFilePath) {
        mOutputFilePath = outputFilePath;
        if (mOutputFilePath == null) {
            throw new InvalidParameterException("SetMediaOutputUrl parameter is null");
        }
    }

    public void setMediaEncoderProgressListener(OnMediaEncoderProgressListener mediaEncoderProgressListener) {
        this.mediaEncoderProgressListener = mediaEncoderProgressListener;
    }

    public void setMediaEncoderErrorListener(OnMediaEncoderErrorListener mediaEncoderErrorListener) {
        this.mediaEncoderErrorListener = mediaEncoderErrorListener;
    }

    public void setMediaEncoderCompleteListener(OnMediaEncoderCompleteListener mediaEncoderCompleteListener) {
        this.mediaEncoderCompleteListener = mediaEncoderCompleteListener;
    }

    public void setMediaVideoWidth(int mediaVideoWidth) {
        this.mediaVideoWidth = mediaVideoWidth;
    }

    public void setMediaVideoHeight(int mediaVideoHeight) {
        this.mediaVideoHeight = mediaVideoHeight;
    }

    public void setMediaVideoBitrate(int mediaVideoBitrate) {
        this.mediaVideoBitrate = mediaVideoBitrate;
    }

    public void setMediaVideoFps(int mediaVideoFps) {
        this.mediaVideoFps = mediaVideoFps;
    }

    public void setMediaVideoGopSize(int mediaVideoGopSize) {
        this.mediaVideoGopSize = mediaVideoGopSize;
    }

    public void setMediaVideoRotation(int mediaVideoRotation) {
        this.mediaVideoRotation = mediaVideoRotation;
    }

    public void setMediaVideoColorFormat(int mediaVideoColorFormat) {
        this.mediaVideoColorFormat = mediaVideoColorFormat;
    }

    public void setMediaAudioBitrate(int mediaAudioBitrate) {
        this.mediaAudioBitrate = mediaAudioBitrate;
    }

    public void setMediaAudioSampleBits(int mediaAudioSampleBits) {
        this.mediaAudioSampleBits = mediaAudioSampleBits;
    }

    public void setMediaAudioSampleChannels(int mediaAudioSampleChannels) {
        this.mediaAudioSampleChannels = mediaAudioSampleChannels;
    }

    public void setMediaAudioSampleRate(int mediaAudioSampleRate) {
        this.mediaAudioSampleRate = mediaAudioSampleRate;
    }

    /**
     * Sets four video fields at once and leaves GOP size, rotation and color format as they were;
     * this method and the single-field setters overwrite each other, so the last call wins.
     */
    public void setVideoInfo(int width, int height, int fps, int bitrate) {
        mediaVideoWidth = width;
        mediaVideoHeight = height;
        mediaVideoFps = fps;
        mediaVideoBitrate = bitrate;
    }

    /**
     * Leaves mediaAudioSampleBits unchanged, so sample bits can only be set through their own
     * setter.
     */
    public void setAudioInfo(int sampleRate, int channels, int bitrate) {
        mediaAudioSampleRate = sampleRate;
        mediaAudioSampleChannels = channels;
        mediaAudioBitrate = bitrate;
    }

    public abstract boolean startEncoding();

    public abstract void stopEncoding();

    public abstract void putVideoData(PacketData iFrameVideo);

    public abstract void putAudioData(PacketData audioData);


    /**
     * Listener types stored by the setters above; this class never calls them itself.
     */
    public interface OnMediaEncoderProgressListener {
        void onUpdateProgress(int progress);
    }

    public interface OnMediaEncoderErrorListener {
        void onError(int tag, int error, String message);
    }

    public interface OnMediaEncoderCompleteListener {
        void onComplete();
    }
}

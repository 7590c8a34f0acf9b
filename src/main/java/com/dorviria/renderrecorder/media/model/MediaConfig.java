/*
 * Holds default media settings in two mutable nested objects: "video/avc" at 640x480 and 30 fps,
 * and "audio/mp4a-latm" at 16000 Hz. Callers change the public fields of a MediaConfig before
 * using it.
 */
package com.dorviria.renderrecorder.media.model;

import android.media.AudioFormat;

public class MediaConfig {
    public Video mVideo = new Video();
    public Audio mAudio = new Audio();

    public static class Video {
        public String mime = "video/avc";
        public int width = 640;
        public int height = 480;
        public int frameRate = 30;
        public int iframe = 1;
        /**
         * 5 * 1024 * 1000 gives 5,120,000 bits per second.
         */
        public int bitrate = 5*1024 * 1000;
        public int colorFormat = 0;
    }

    public static class Audio {

        /**
         * These are static, so changing one affects every MediaConfig at once.
         */
        static public boolean OPEN_OPUS = true;
        static public boolean OPEN_NOISE_OPUS = false;
        static public int NOISE_MODE = 1;
        static public int NOISE_FLOAT = 1;
        public static final int RECORDER_SAMPLERATE = 16000;
        public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
        public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
        public static final int RECORDER_SAMPLERATE_DURTION = 32;
        public static final int RECORDER_DENOISER_FRAME = 320;

        public String mime = "audio/mp4a-latm";
        public int sampleRate = RECORDER_SAMPLERATE;
        public int channelCount = 2;
        public int bitrate = 64000;
        public int profile;
    }
}

package com.immomo.momo.audio.ns;

/**
 * Stand-in for the native noise suppressor that Denoiser uses, which cannot be had here: a noise
 * gate on 10 ms frames of 16-bit little-endian mono PCM. A frame whose RMS level lies below the
 * threshold is silenced; louder frames pass, scaled by the pre-gain. The level is the
 * aggressiveness (0 to 3): each step raises the threshold by 6 dB from -60 dBFS.
 */
public class AudioNS {
    private static final double FULL_SCALE = 32768.0;

    private int mFrameBytes = 320;
    private double mThreshold;
    private int mPreGain = 1;

    /**
     * @param sampleRate    samples per second; a frame is 10 ms of them
     * @param logMode       unused: the stand-in does not log
     * @param level         aggressiveness, 0 to 3
     * @param preGainLevel  linear gain on the frames that pass
     */
    public void denoiserInit(int sampleRate, int logMode, int level, int preGainLevel) {
        mFrameBytes = sampleRate / 100 * 2;
        int aggressiveness = Math.max(0, Math.min(3, level));
        mThreshold = FULL_SCALE * Math.pow(10, (-60 + 6 * aggressiveness) / 20.0);
        mPreGain = Math.max(1, preGainLevel);
    }

    /**
     * Gates length bytes of in into out, frame by frame, and returns how many bytes it wrote: the
     * whole samples of in, at most out's length.
     */
    public int denoiserProcess(int length, byte[] in, byte[] out) {
        int count = Math.min(Math.min(length, in.length), out.length) & ~1;
        for (int start = 0; start < count; start += mFrameBytes) {
            int end = Math.min(start + mFrameBytes, count);
            double sum = 0;
            for (int i = start; i < end; i += 2) {
                int sample = sample(in, i);
                sum += (double) sample * sample;
            }
            boolean pass = Math.sqrt(sum / ((end - start) / 2)) >= mThreshold;
            for (int i = start; i < end; i += 2) {
                int sample = pass ? Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample(in, i) * mPreGain)) : 0;
                out[i] = (byte) sample;
                out[i + 1] = (byte) (sample >> 8);
            }
        }
        return count;
    }

    public void denoiserDestroy() {
    }

    private static int sample(byte[] data, int index) {
        return (short) ((data[index] & 0xff) | (data[index + 1] << 8));
    }
}

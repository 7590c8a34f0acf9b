/*
 * Wraps a native noise suppressor. init must run first: it sizes the output buffer from the sample
 * rate, and denoise then returns a new array holding just the bytes the suppressor produced.
 */
package com.dorviria.renderrecorder.xerecorder.record.denoise;

import com.immomo.momo.audio.ns.AudioNS;

//ns
public class Denoiser {
    private AudioNS mAudioNS = new AudioNS();
    private int mProcessStep;
    private byte[] denoisedBuffer;

    public void init(int sampleRate, int logMode, int changeDataSize, int preGainLevel) {
        mAudioNS.denoiserInit(sampleRate, logMode, changeDataSize, preGainLevel);
        // For 16000 Hz the step is 320, giving a buffer of 4086 + 640 = 4726 bytes.
        mProcessStep = sampleRate * 2 / 100;
        denoisedBuffer = new byte[4086 + mProcessStep * 2];
    }

    public byte[] denoise(byte[] bufferIn) {
        int resultHandleCount = mAudioNS.denoiserProcess(bufferIn.length, bufferIn, denoisedBuffer);
        byte[] result = new byte[resultHandleCount];
        System.arraycopy(denoisedBuffer, 0, result, 0, resultHandleCount);
        return result;
    }

    public void release() {
        mAudioNS.denoiserDestroy();
    }
}

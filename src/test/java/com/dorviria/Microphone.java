/*
 * Installs a synthetic source for Robolectric's AudioRecord. Each read fills the buffer with
 * consecutive sine samples, then sleeps for as long as that much audio would play.
 */
package com.dorviria;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the device's microphone for Robolectric's AudioRecord: a loud 440 Hz tone of 16-bit PCM
 * at 16000 Hz, delivered in real time.
 */
public final class Microphone {
    private Microphone() {
    }

    public static void install() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Samples are written low byte first; an odd trailing byte is left untouched
                // because a pair must fit.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    // The sample counter persists across reads, so the wave continues without
                    // jumps; the peak of 8000 sits well inside the 16-bit range.
                    int value = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 16000));
                    audioData[i] = (byte) value;
                    audioData[i + 1] = (byte) (value >> 8);
                }
                try {
                    // At 16000 samples per second and 2 bytes each, 32 bytes make a millisecond,
                    // so a 3200-byte read sleeps 100 ms.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }
}

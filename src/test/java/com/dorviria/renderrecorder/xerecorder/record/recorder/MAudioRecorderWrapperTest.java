/*
 * Opens MAudioRecorderWrapper at 16000 Hz, 16-bit, mono, with a 2048 buffer, and collects its
 * frame callbacks in a synchronized list. It then checks the first packet's size, buffer and
 * timestamp and the capture status. Finally it stops the wrapper, checks the AudioRecord is
 * stopped, releases it, and checks that no packets arrive afterward.
 */
package com.dorviria.renderrecorder.xerecorder.record.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.dorviria.Await;
import com.dorviria.Microphone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MAudioRecorderWrapperTest {

    @Test
    public void framesComeDenoisedWithMicrosecondTimestampsUntilReleased() throws InterruptedException {
        Microphone.install();
        List<PacketData> packets = Collections.synchronizedList(new ArrayList<>());
        MAudioRecorderWrapper recorder = new MAudioRecorderWrapper();
        // The open reports success before any callback is set or recording starts.
        assertTrue(recorder.openRecorderDevice(16000, 16, 1, 2048));
        recorder.setOnFrameAvailabelCallback(packets::add);
        // Taken from the same nanoTime clock, in microseconds, just before starting, so each
        // packet timestamp must fall between this and the moment of the check.
        long startUs = System.nanoTime() / 1000;
        recorder.startRecording();
        Await.until(() -> packets.size() >= 2);

        // Robolectric's minimum buffer makes reads longer than the denoiser's 4726-byte output.
        PacketData packet = packets.get(0);
        assertEquals(4726, packet.getSize());
        // Size and remaining bytes match, so the buffer is handed over positioned at the start of
        // its data.
        assertEquals(4726, packet.getFrameBuffer().remaining());
        assertTrue(packet.getPresentationTimeUs() >= startUs);
        assertTrue(packet.getPresentationTimeUs() <= System.nanoTime() / 1000);
        assertTrue(recorder.checkAudioCaptureStatus());

        recorder.stopRecording();
        // The wrapper's AudioRecord is read by reflection to check the device state after the
        // stop.
        AudioRecord audioRecord = ReflectionHelpers.getField(recorder, "mAudioRecord");
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, audioRecord.getRecordingState());
        recorder.releaseRecoding();
        // The count at release must still hold 300 ms later, so no capture callback fires after
        // releaseRecoding.
        int released = packets.size();
        Thread.sleep(300);
        assertEquals(released, packets.size());
    }
}

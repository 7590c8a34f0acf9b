/*
 * Tests MediaCodecUtil's per-device decisions by setting Build.MODEL with ShadowBuild and a clip's
 * size with ShadowMediaMetadataRetriever. A 1280x720 clip gets the 720p compression cap on a
 * listed model and no compression on an unlisted one. An empty path throws NullPointerException,
 * and the CQ list answers true only for a listed model.
 */
package com.dorviria.renderrecorder.xerecorder.record.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecUtilTest {
    private static final String VIDEO = "/sdcard/clip.mp4";

    @Test
    public void listedModelCompressesA720pVideoAndOthersDoNot() {
        // Metadata is registered for this exact path, so the retriever reports a width of 1280 and
        // a height of 720 for it.
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(VIDEO, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");

        ShadowBuild.setModel("vivo Y37A");
        assertEquals(MediaCodecUtil.COMPRESS_RES_720P, MediaCodecUtil.getMaxVideoCompressResolution(VIDEO));

        ShadowBuild.setModel("Pixel 7");
        // Same clip, different model: the model alone decides between the cap and NO_COMPRESS.
        assertEquals(MediaCodecUtil.NO_COMPRESS, MediaCodecUtil.getMaxVideoCompressResolution(VIDEO));
    }

    @Test
    public void emptyPathThrows() {
        // With no metadata for "" the call ends in NullPointerException, not NO_COMPRESS.
        assertThrows(NullPointerException.class, () -> MediaCodecUtil.getMaxVideoCompressResolution(""));
    }

    @Test
    public void cqListHoldsOnlyListedModels() {
        ShadowBuild.setModel("ONEPLUS A6010");
        assertTrue(MediaCodecUtil.isExistCQList());
        ShadowBuild.setModel("Pixel 7");
        assertFalse(MediaCodecUtil.isExistCQList());
    }
}

/*
 * Chooses per-device video handling from hard-coded model lists matched against Build.MODEL.
 * getMaxVideoCompressResolution reads a file's width and height and returns the highest tier whose
 * list names the device and whose pixel count the video exceeds, or NO_COMPRESS otherwise.
 * isExistCQList reports whether the device appears in the CQ list.
 */
package com.dorviria.renderrecorder.xerecorder.record.encoder;

import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class MediaCodecUtil {

    private static String[] ResMediaCodec360p = {
    };

    private static String[] ResMediaCodec480p = {

    };


    private static String[] ResMediaCodec720p = {"vivo Y37A"
    };

    private static String[] ResMediaCodec1080p = {

    };

    private static String[] MediaCodecCQ = {"ONEPLUS A6010",
    };

    public static int NO_COMPRESS = 0;

    public static int COMPRESS_RES_360P = 1;

    public static int COMPRESS_RES_480P = 2;

    public static int COMPRESS_RES_720P = 3;

    public static int COMPRESS_RES_1080P = 4;

    /**
     * get max video compress resolution
     */
    public static final int getMaxVideoCompressResolution(String path) {
        // A null or empty path throws NullPointerException before any file is opened.
        if (TextUtils.isEmpty(path)) {
            throw new NullPointerException("Video path cannot be null.");
        }
        MediaMetadataRetriever retriever = null;
        int width;
        int height;
        int resolution;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // A missing dimension comes back null and parseInt throws, which the catch below turns
            // into NO_COMPRESS.
            width = Integer.parseInt(strWidth);
            height = Integer.parseInt(strHeight);
            retriever.release();
            List<String> list1080p = Arrays.asList(ResMediaCodec1080p);
            List<String> list720p = Arrays.asList(ResMediaCodec720p);
            List<String> list480p = Arrays.asList(ResMediaCodec480p);
            List<String> list360p = Arrays.asList(ResMediaCodec360p);
            // Each list is matched through its toString text, such as "[A, B]", so Build.MODEL
            // only has to appear somewhere inside it; an empty list gives "[]". Tiers are tried
            // from 1080p down. On a 720p-listed model, 1280 × 720 = 921,600 exceeds 1080 × 720 =
            // 777,600 and yields COMPRESS_RES_720P, while 960 × 540 = 518,400 falls through to
            // NO_COMPRESS.
            if (list1080p.toString().contains(Build.MODEL) && (width * height > 1920 * 1080)) {
                resolution = COMPRESS_RES_1080P;
            } else if (list720p.toString().contains(Build.MODEL) && (width * height > 1080 * 720)) {
                resolution = COMPRESS_RES_720P;
            } else if (list480p.toString().contains(Build.MODEL) && (width * height > 640 * 480)) {
                resolution = COMPRESS_RES_480P;
            } else if (list360p.toString().contains(Build.MODEL) && (width * height > 480 * 360)) {
                resolution = COMPRESS_RES_360P;
            } else {
                resolution = NO_COMPRESS;
            }
        } catch (Exception e) {
            resolution = NO_COMPRESS;
            // An unreadable path or missing size skips the release above.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        return resolution;
    }


    public static boolean isExistCQList() {
        List<String> cqList = Arrays.asList(MediaCodecCQ);
        // Uses the same substring match on the bracketed list text as the tier checks.
        return cqList.toString().contains(Build.MODEL);
    }
}

package com.dorviria.test;

import android.util.Log;

/**
 * Log helper over android.util.Log. With two or more strings the first is the tag and the rest are
 * joined as the message; a single string is logged under the default tag.
 */
public final class Logger {
    private static final String TAG = "XENGINE";

    public static void d(String... msgs) {
        Log.d(tag(msgs), message(msgs));
    }

    public static void e(String... msgs) {
        Log.e(tag(msgs), message(msgs));
    }

    public static void printStakeTrace(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }

    private static String tag(String[] msgs) {
        return msgs.length > 1 ? msgs[0] : TAG;
    }

    private static String message(String[] msgs) {
        if (msgs.length == 0) {
            return "";
        }
        int first = msgs.length > 1 ? 1 : 0;
        StringBuilder builder = new StringBuilder();
        for (int i = first; i < msgs.length; i++) {
            builder.append(msgs[i]);
        }
        return builder.toString();
    }
}

/*
 * Engine log sink: messages and stack traces go to logcat under one fixed tag, while the native
 * pointer is kept by XEJNC.
 */
package com.dorviria.xeengine;

import android.util.Log;

import com.dorviria.xeengine.xnative.XEJNC;

/**
 * Java side of the engine's logger.
 */
public final class XELogger extends XEJNC {
    private static final String TAG = "XENGINE";

    public XELogger(long pointer) {
        super(pointer);
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void printStakeTrace(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}

package com.lanvatia.cube.util.logger;

import android.util.Log;

/**
 * Stand-in for the speech-scoring SDK's trace log (the SDK is not served): to the Android log.
 */
public class TraceLogger {
    private static final String TAG = "TraceLogger";

    public static void trace(Throwable throwable, String msg) {
        Log.v(TAG, msg, throwable);
    }

    public static void debug(Throwable throwable, String msg) {
        Log.d(TAG, msg, throwable);
    }

    public static void info(Throwable throwable, String msg) {
        Log.i(TAG, msg, throwable);
    }

    public static void error(Throwable throwable, String msg) {
        Log.e(TAG, msg, throwable);
    }
}

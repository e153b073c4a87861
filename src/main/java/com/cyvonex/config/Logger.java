/*
 * Wraps android.util.Log behind one static switch that starts off, so nothing prints until
 * setEnabled(true). Each method adds a fixed prefix to the tag before logging.
 */
package com.cyvonex.config;

import android.util.Log;

public final class Logger {
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            // The tag gets a fixed prefix, so "Config" is logged as "cyvonex_Config".
            Log.i("cyvonex_" + tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d("cyvonex_" + tag, msg);
        }
    }

    public static void error(String tag, String errorMsg) {
        if (enabled) {
            Log.e("cyvonex_" + tag, errorMsg);
        }
    }

    /**
     * Passing the throwable makes Log print its stack trace after the message.
     */
    public static void errorWithCause(String tag, String errorMsg, Throwable throwable) {
        if (enabled) {
            Log.e("cyvonex_" + tag, errorMsg, throwable);
        }
    }
}

/*
 * Shows a toast for a chosen number of milliseconds by re-showing it every second on the main
 * looper until a delayed hide callback cancels it. A single shared instance owns the current
 * toast, the handler and two runnables. showToast first stops any running cycle, then either
 * starts the repeat cycle with a scheduled hide or shows one short toast.
 */
package com.cyvonex.vkhybridge.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

// 可以弹出一段时间的toast
public class ToastHelper {

    private static ToastHelper instance;

    private Context appContext;
    private Toast toast;
    private Handler handler;
    private Runnable hideRunnable;
    private Runnable showRunnable;

    /**
     * Only the first context passed is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static ToastHelper getInstance(Context appContext) {
        if (instance == null) {
            synchronized (ToastHelper.class) {
                if (instance == null) {
                    instance = new ToastHelper(appContext);
                }
            }
        }
        return instance;
    }

    private ToastHelper(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        // Both runnables run on the main thread via this handler, though showToast calls them
        // directly on the caller's thread.
        handler = new Handler(appContext.getMainLooper());
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                // Removing the pending re-show stops the one-second repeat cycle.
                handler.removeCallbacks(showRunnable);
            }
        };
        showRunnable = new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.show();
                    // Re-posts itself, so the toast keeps being shown every 1000 ms until
                    // hideRunnable removes it.
                    handler.postDelayed(this, 1000);
                }
            }
        };
    }

    public void showToast(String content, long duration) {
        // Cancels the previous toast and its repeat, and drops any pending hide, so an earlier
        // duration cannot cut the new toast short.
        hideRunnable.run();
        handler.removeCallbacks(hideRunnable);

        toast = Toast.makeText(appContext, content, Toast.LENGTH_SHORT);

        if (duration > 0) {
            showRunnable.run();
            // E.g. 3000 ms shows the toast at 0, 1000 and 2000 ms and cancels it at 3000 ms.
            handler.postDelayed(hideRunnable, duration);
        } else {
            // Zero or a negative duration gives one plain short toast with no hide scheduled.
            toast.show();
        }
    }
}

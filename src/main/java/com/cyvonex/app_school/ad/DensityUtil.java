package com.cyvonex.app_school.ad;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen measures.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /** The height (px) of what covers the bottom of the screen under the activity: the navigation bar. */
    public static int getMarginBottom(Activity activity) {
        DisplayMetrics usable = new DisplayMetrics();
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(usable);
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }
}

package com.cyvonex.app_school.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

/**
 * Sizes of the screen an activity shows on.
 */
public final class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The height the navigation bar takes at the bottom of the screen (the real display height
     * less the height the app may use), 0 when there is none; a window at the bottom is lifted by
     * it so the bar does not cover it.
     */
    public static int getMarginBottom(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        return Math.max(0, real.y - usable.y);
    }
}

/*
 * Offers one static method that takes an activity and does nothing with it.
 */
package com.cyvonex.app_school.helper;

import android.app.Activity;

public class ActivityHelper {
    // Intentionally does nothing.
    public static void finishWithResult(Activity activity) {
    }
}

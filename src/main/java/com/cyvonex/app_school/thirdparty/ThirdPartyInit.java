package com.cyvonex.app_school.thirdparty;

import android.content.Context;

import com.cyvonex.config.Logger;

/**
 * Set-up of the third-party services that take the app's key, run once from
 * BaseApplication.onCreate with the key and the mode (0 for release). The services the app uses
 * (analytics, push, sharing) are set up beside it or where they are used, so this only records the
 * start.
 */
public class ThirdPartyInit {

    public static void init(Context context, String appKey, int mode) {
        Logger.info("ThirdPartyInit", context.getPackageName() + " mode " + mode);
    }
}

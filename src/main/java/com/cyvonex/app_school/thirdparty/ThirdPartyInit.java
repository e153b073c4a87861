package com.cyvonex.app_school.thirdparty;

import android.content.Context;

import com.cyvonex.config.Logger;

/**
 * Set-up of the third-party services that take the app's key, run once from
 * BaseApplication.onCreate. The key and the mode (0 for release) are kept here for them.
 */
public class ThirdPartyInit {

    public static String appKey;
    public static int mode;

    public static void init(Context context, String appKey, int mode) {
        ThirdPartyInit.appKey = appKey;
        ThirdPartyInit.mode = mode;
        Logger.info("ThirdPartyInit", context.getPackageName() + " mode " + mode);
    }
}

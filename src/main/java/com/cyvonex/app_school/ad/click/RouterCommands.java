/*
 * Parses a command string into a Uri and hands it to RouterManager, which builds a navigation
 * postcard and navigates.
 */
package com.cyvonex.app_school.ad.click;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.config.Logger;

public final class RouterCommands {

    /**
     * Null or empty input returns false without routing; any other string is logged, parsed and
     * passed on to executeUri.
     */
    public static boolean executeCommand(String cmdString, Context context) {
        Logger.error("jdoe", "executeCommand(String, Context)");
        Logger.error("jdoe", "param[cmdString]: " + cmdString);
        return TextUtils.isEmpty(cmdString) ? false : executeUri(Uri.parse(cmdString), context);
    }

    /**
     * Returns true once navigation() returns; the navigation result is not inspected.
     */
    public static boolean executeUri(Uri uri, Context context) {
        RouterManager.getInstance().buildPostcardFromUri(uri).navigation();
        return true;
    }
}

/*
 * Extends a WebView's user-agent string with bridge, app and OS tokens, plus any caller-supplied
 * extras.
 */
package com.cyvonex.vkhybridge.util;

import android.os.Build;
import android.webkit.WebSettings;

import java.util.List;

import com.cyvonex.vkhybridge.HybridConfig;

public class UserAgentUtil {

    public static void appendUserAgent(WebSettings settings, List<String> extras) {
        // Builds on the current string, so each further call appends the tokens again.
        String base = settings.getUserAgentString();
        StringBuilder builder = new StringBuilder(base);

        // E.g. a base of "UA" gives "UA vkhybrid/1.0 <userAgent>/<version> android/9".
        builder.append(" ").append("vkhybrid").append("/").append("1.0")
                .append(" ").append(HybridConfig.userAgent).append("/").append(HybridConfig.userAgentVersion)
                .append(" ").append("android/").append(Build.VERSION.RELEASE);

        if (extras != null && extras.size() != 0) {
            for (String extra : extras) {
                // Each extra is added after a single space, e.g. ["x","y"] appends " x y".
                builder.append(" ").append(extra);
            }
        }
        settings.setUserAgentString(builder.toString());
    }
}

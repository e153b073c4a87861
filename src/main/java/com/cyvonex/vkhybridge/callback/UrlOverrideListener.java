/*
 * Callback asking whether a WebView URL load should be overridden.
 */
package com.cyvonex.vkhybridge.callback;

import android.webkit.WebView;

public interface UrlOverrideListener {
    boolean shouldOverrideUrl(WebView view, String url);
}

/*
 * Implements the URL-override callback by passing every WebView URL check to the shared
 * BridgeRouter and returning its decision.
 */
package com.cyvonex.vkhybridge.callback;

import android.webkit.WebView;

import com.cyvonex.vkhybridge.bridge.BridgeRouter;

public class UrlOverrideHandler implements UrlOverrideListener{
    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {
        return BridgeRouter.getInstance().shouldOverrideUrl(view,url);
    }
}

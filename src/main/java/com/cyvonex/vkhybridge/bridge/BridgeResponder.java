/*
 * Sends the reply for one bridge call back into its page. Each public method wraps a status code,
 * a message and optional data as {"responseId", "responseData": {"code", "message", "data"}}. The
 * JSON is then escaped and passed to VKAppBridge.receiveFromNative through loadUrl.
 */
package com.cyvonex.vkhybridge.bridge;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeResponder {
    private String responseId;
    /**
     * The WebView is held weakly, so a reply sent after it has been garbage-collected is silently
     * dropped.
     */
    private WeakReference<WebView> webViewRef;

    public BridgeResponder(String responseId, WebView view) {
        this.responseId = responseId;
        webViewRef = new WeakReference<WebView>(view);
    }

    public void success(JSONObject data) {
        WebView webView = webViewRef.get();
        if (webView != null) {
            JSONObject response = buildResponse(200, null, data);
            String script = "VKAppBridge.receiveFromNative('" + escapeForJs(response.toString()) + "')";
            webView.loadUrl("javascript:" + script);
        }
    }

    public void notFound() {
        WebView webView = webViewRef.get();
        if (webView != null) {
            JSONObject response = buildResponse(404, "the method is not find!", null);
            String script = "VKAppBridge.receiveFromNative('" + escapeForJs(response.toString()) + "')";
            webView.loadUrl("javascript:" + script);
        }
    }

    public void badParams() {
        WebView webView = webViewRef.get();
        if (webView != null) {
            JSONObject response = buildResponse(400, "the params for method is error!", null);
            String script = "VKAppBridge.receiveFromNative('" + escapeForJs(response.toString()) + "')";
            webView.loadUrl("javascript:" + script);
        }
    }

    public void forbidden() {
        WebView webView = webViewRef.get();
        if (webView != null) {
            JSONObject response = buildResponse(403, "the webpage is forbidden by the hybridge!", null);
            String script = "VKAppBridge.receiveFromNative('" + escapeForJs(response.toString()) + "')";
            webView.loadUrl("javascript:" + script);
        }
    }

    // keeps the JSON text intact inside a single-quoted JavaScript string literal
    private static String escapeForJs(String json) {
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example, {"a":"it's"} becomes {"a":"it\'s"}.
        return json.replace("\\", "\\\\").replace("'", "\\'");
    }

    private JSONObject buildResponse(int code, String message, JSONObject data) {
        JSONObject response = new JSONObject();
        try {
            // Android's JSONObject.put removes the key for a null value. A URL without a fragment
            // therefore yields no responseId, and error replies carry no data key.
            response.put("responseId", responseId);

            JSONObject responseData = new JSONObject();
            responseData.put("code", code);
            // A null message becomes "", so a success reply has code 200 and an empty message.
            responseData.put("message", message == null ? "" : message);
            responseData.put("data", data);

            response.put("responseData", responseData);
        } catch (JSONException e) {
            // A failed put is only printed, and the partly filled response is still returned and
            // sent.
            e.printStackTrace();
        }
        return response;
    }

}

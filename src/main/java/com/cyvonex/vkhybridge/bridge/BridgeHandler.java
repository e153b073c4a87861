/*
 * Base for one bridge method. The router compares its "module/name" methodName with the called
 * URL, and a non-null view limits it to that one WebView. Subclasses reply through the given
 * responder.
 */
package com.cyvonex.vkhybridge.bridge;

import android.view.View;

import org.json.JSONObject;

public abstract class BridgeHandler {

    private String methodName;
    private View view;

    public BridgeHandler(String methodName) {
        this(methodName, null);
    }

    public BridgeHandler(String methodName, View view) {
        this.methodName = methodName;
        this.view = view;
    }

    public String getMethodName() {
        return methodName;
    }

    public View getView() {
        return view;
    }

    abstract public void handle(JSONObject params, BridgeResponder responder);

}

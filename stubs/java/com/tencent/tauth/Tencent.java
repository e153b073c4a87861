package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the QQ open SDK's Tencent entry point (the SDK is not served). There is no QQ app
 * on this device to hand a share to, so a share ends at once with an error saying so.
 */
public class Tencent {

    public static final int ERROR_NO_QQ = -1;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_NO_QQ, "QQ is not installed"));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(ERROR_NO_QQ, "QQ is not installed"));
    }

    /** A QQ result comes back only from the QQ app, which is not there; nothing to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}

package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ open SDK (not served): a share hands the page to the QQ app
 * (com.tencent.mobileqq) for a result, and the result QQ gives back is turned into the listener's
 * onComplete, onError or onCancel. The action, request codes and extra names are this stand-in's
 * own: QQ answers RESULT_OK for a share made, RESULT_CANCELED with no error_code for one called
 * off, and error_code / error_msg for one that failed.
 */
public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_TARGET = "share_target";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qq", REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qzone", REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, String target, int requestCode) {
        Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE)
                .putExtras(params)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_TARGET, target);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Returns false for a result that is not a share's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        int errorCode = data == null ? 0 : data.getIntExtra(EXTRA_ERROR_CODE, 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(EXTRA_ERROR_MSG), null));
        } else if (resultCode == Activity.RESULT_OK) {
            JSONObject response = new JSONObject();
            try {
                response.put("ret", 0);
            } catch (JSONException ignored) {
            }
            listener.onComplete(response);
        } else {
            listener.onCancel();
        }
        return true;
    }
}

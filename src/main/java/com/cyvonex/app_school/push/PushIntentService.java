/*
 * Receives the push SDK's callbacks, stores the client id in preferences and turns message
 * payloads into notifications. onReceiveMessageData turns the payload bytes into text and passes
 * non-empty text to handlePayload. handlePayload needs a logged-in access token and valid JSON,
 * reports any push id to analytics, and shows a notification only when notice is "1" and the
 * message is for the current user.
 */
package com.cyvonex.app_school.push;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.push.support.NotificationHelper;
import com.cyvonex.app_school.util.prefs.SpConfigItem;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.config.Logger;
import com.cyvonex.sensors.SensorsDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends GTIntentService {
    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Logger.debug("PushIntentService", "clientId: " + clientId);
        // Empty ids are ignored, so a blank value never overwrites the stored token.
        if (!TextUtils.isEmpty(clientId)) {
            AppPreferences appPrefs = AppPreferences.getInstance(context);
            SpConfigItem tokenItem = appPrefs.getuiClientToken;
            SpHelper.putString2(tokenItem, clientId);
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        if (msg == null || msg.getPayload() == null) return;
        String payload = new String(msg.getPayload());
        Logger.debug("PushIntentService", "payload: " + payload);
        if (TextUtils.isEmpty(payload)) return;
        handlePayload(context, payload);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }

    /**
     * Returns early without an access token, so pushes received while logged out are neither
     * tracked nor shown.
     */
    private void handlePayload(Context context, String payload) {
        String token = LoginManager.getInstance(context).getAccessToken();
        if (TextUtils.isEmpty(token)) return;

        JSONObject json = null;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
        }
        // A payload that fails to parse leaves json null and is dropped.
        if (json == null) return;

        // optString returns an empty string for a missing key, so payloads without an id skip
        // analytics.
        String pushId = json.optString("id");
        if (!TextUtils.isEmpty(pushId)) {
            JSONObject proties = new JSONObject();
            try {
                proties.put("app_push_id", pushId);
            } catch (JSONException e) {
            }
            SensorsDataUtils.trackEvent(context, "school_app_push", proties);
        }

        // An empty or missing user_id counts as meant for the current user and falls through to
        // the notice branch.
        String targetUserId = json.optString("user_id");
        // Push addressed to a different user than the one logged in
        if (!TextUtils.isEmpty(targetUserId)
                && !TextUtils.equals(targetUserId, LoginManager.getInstance(context).getUserId())) {

            AppPreferences appPrefs = AppPreferences.getInstance(context);
            SpConfigItem tokenItem = appPrefs.getuiClientToken;
            SpHelper.getString(tokenItem);

        } else {
            String noticeFlag = json.optString("notice");
            // optString also turns a numeric 1 into "1", so either form triggers the notification.
            if ("1".equals(noticeFlag)) {
                String title = json.optString("notice_title");
                // An empty notice_title falls back to title; the body falls back to body the same
                // way.
                if (TextUtils.isEmpty(title)) title = json.optString("title");

                String body = json.optString("notice_body");
                if (TextUtils.isEmpty(body)) body = json.optString("body");

                json.optString("notice_action");
                // The current time in milliseconds is the tag, so with the shared notification id
                // each push gets its own entry, except two posted in the same millisecond.
                NotificationHelper.showNotification(context, String.valueOf(System.currentTimeMillis()), title, body);
            }
        }
    }
}

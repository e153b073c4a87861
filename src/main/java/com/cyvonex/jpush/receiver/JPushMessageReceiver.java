/*
 * Receives JPush broadcasts and forwards them to PushManager2. A registration broadcast hands its
 * ID to onRegistered. A custom-message broadcast is logged when PushLog.enabled is set, parsed by
 * PushMessageParser, and then fanned out to callbacks according to the message's fields. Any
 * exception is swallowed, and it is logged only when PushLog.enabled is set.
 */
package com.cyvonex.jpush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.cyvonex.jpush.parser.PushMessageParser;
import com.cyvonex.push.PushManager2;
import com.cyvonex.push.log.PushLog;
import com.cyvonex.push.model.PushMessage;

public class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Broadcasts without extras are ignored, and any action other than the two below does
            // nothing.
            if (bundle != null) {
                if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                    handleRegistrationId(context, bundle);
                } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                    if (PushLog.enabled) {
                        Log.e("JPushMessageReceiver", "pushId=" + bundle.getString(JPushInterface.EXTRA_PUSH_ID));
                        Log.e("JPushMessageReceiver", "msgId=" + bundle.getString(JPushInterface.EXTRA_MSG_ID));
                        Log.e("JPushMessageReceiver", "notificationId=" + bundle.getString(JPushInterface.EXTRA_NOTIFICATION_ID));
                        Log.e("JPushMessageReceiver", "message=" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
                        Log.e("JPushMessageReceiver", "extra=" + bundle.getString(JPushInterface.EXTRA_EXTRA));
                    }

                    handleMessage(context, bundle);
                }
            }
        } catch (Exception e) {
            // Catching here stops a malformed payload from escaping onReceive and crashing the app
            // process; with logging off, the failure leaves no trace.
            if (PushLog.enabled) {
                Log.e("JPushMessageReceiver", "Parse exception is " + e.getMessage());
            }
        }
    }

    private void handleRegistrationId(Context context, Bundle bundle) {
        String registrationId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        if (PushLog.enabled) {
            Log.e("JPushMessageReceiver", "registrationId=" + registrationId);
        }
        // A missing or empty ID is dropped, so onRegistered only sees a non-empty value.
        if (!TextUtils.isEmpty(registrationId)) {
            PushManager2.getInstance().onRegistered(context, registrationId);
        }
    }

    private void handleMessage(Context context, Bundle bundle) {
        PushMessage message = PushMessageParser.parseMessage(bundle);
        // A null parse result dispatches nothing. Each field is checked on its own, so one message
        // can trigger none, some or all three callbacks, in the order below.
        if (message != null) {
            String id = message.getId();
            if (!TextUtils.isEmpty(id)) {
                PushManager2.getInstance().onNotificationOpened(context, id);
            }
            String userId = message.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                PushManager2.getInstance().onNotificationDismissed(context, userId);
            }
            String notice = message.getNotice();
            // Only the exact string "1" calls onMessageReceived; null, "0" or any other value
            // skips it.
            if ("1".equals(notice)) {
                PushManager2.getInstance().onMessageReceived(context, message);
            }
        }
    }
}

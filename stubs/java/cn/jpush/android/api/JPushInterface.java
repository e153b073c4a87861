package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Stand-in for the JPush Android SDK, which is not served: there is no push server, so init
 * registers the device at once, with an id made from its ANDROID_ID, through the same broadcast the
 * app's receiver takes, and a custom message comes in through deliverMessage (the stand-in's own
 * entry, taking the place of the push server) as the broadcast the SDK sends for one. The broadcast
 * and extra names are this stand-in's own.
 */
public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.action.REGISTRATION_ID";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.action.MESSAGE_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_PUSH_ID = "push_id";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_EXTRA = "extra";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        context.sendBroadcast(new Intent(ACTION_REGISTRATION_ID).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, "jp-" + androidId));
    }

    public static void requestPermission(Context context) {
    }

    /** A custom message from the push server, with its JPush message id and its extras (JSON). */
    public static void deliverMessage(Context context, String msgId, String extra) {
        context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(context.getPackageName())
                .putExtra(EXTRA_MSG_ID, msgId)
                .putExtra(EXTRA_EXTRA, extra));
    }
}

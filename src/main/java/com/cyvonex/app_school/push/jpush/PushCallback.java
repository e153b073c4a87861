/*
 * Receives push SDK callbacks. On registration it saves the registration id and binds the device
 * with it. On a message with a title or body it builds and posts a system notification whose click
 * and delete broadcasts go to NotificationClickReceiver. One id is shared by the notification,
 * both pending intents and their id extra, so the receiver can cancel the right notification. The
 * opened and dismissed callbacks only log.
 */
package com.cyvonex.app_school.push.jpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.push.support.DeviceBindManager;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.config.Logger;
import com.cyvonex.push.model.PushMessage;

public class PushCallback implements com.cyvonex.push.callback.PushCallback {

    public static String TAG = "PushCallBack";

    @Override
    public void onNotificationOpened(Context context, String id) {
        // Only logs; clicks on notifications posted by onMessageReceived reach
        // NotificationClickReceiver instead of this method.
        Logger.debug(TAG, "onDot:   id: " + id);

    }

    /**
     * Shows a notification for a received push message that has a title or a content.
     * @param context The Application context
     * @param message A information object about the message, such as the message text, content, title, etc.
     */
    @Override
    public void onMessageReceived(Context context, PushMessage message) {
        Logger.debug(TAG, "onNotify:   "+ "message: " + message);

        if(message == null) {
            return;
        }
        // A message with neither title nor body posts nothing; with only a body, the title falls
        // back to the app name.
        if (TextUtils.isEmpty(message.getNoticeTitle()) && TextUtils.isEmpty(message.getNoticeBody())) {
            return;
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Priority 2 is NotificationCompat.PRIORITY_MAX, and it is only set on API 16 and
            // above.
            builder.setPriority(2);
        }
        builder.setContentTitle(TextUtils.isEmpty(message.getNoticeTitle()) ? context.getString(R.string.app_name) : message.getNoticeTitle());
        if (!TextUtils.isEmpty(message.getNoticeBody())) {
            builder.setContentText(message.getNoticeBody());
        }
        // Auto-cancel is left off so a tap does not remove the notification;
        // NotificationClickReceiver cancels it by id instead.
        builder.setAutoCancel(false);
        builder.setSound(soundUri);
        // Keeps the id within 0 to 99,999,999 so it fits an int; for example, 5000012345 ms gives
        // 12345.
        int notifyId = (int) (System.currentTimeMillis() % 100000000);
        Logger.debug(TAG, "notifyId:  " + notifyId);
        Intent onClickIntent = new Intent(context, NotificationClickReceiver.class);
        onClickIntent.putExtra("id", notifyId);
        onClickIntent.putExtra("notice_action", message.getNoticeAction());
        onClickIntent.setAction("com.cyvonex.app_school.notification_clicked");
        // The id doubles as the request code. The click and delete intents share it but differ in
        // action, so they stay two separate pending intents. FLAG_ONE_SHOT lets each one fire
        // once.
        builder.setContentIntent(PendingIntent.getBroadcast(context, notifyId, onClickIntent, PendingIntent.FLAG_ONE_SHOT));
        Intent onCanceledIntent = new Intent(context, NotificationClickReceiver.class);
        onCanceledIntent.putExtra("id", notifyId);
        onCanceledIntent.setAction("com.cyvonex.app_school.notification_canceled");
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notifyId, onCanceledIntent, PendingIntent.FLAG_ONE_SHOT));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifyId, builder.build());
    }

    /**
     * Stores the registration id and binds this device with it.
     * @param context The Application context
     * @param registrationid The registration id
     */
    @Override
    public void onRegistered(Context context, String registrationid) {
        Logger.debug(TAG, "onNotify:   "+ "registId: " + registrationid);

        // Persists the registration id under the jpushId preference key before binding.
        SpHelper.putString2(AppPreferences.getInstance(context).jpushId, registrationid);

        // Binds the registration id together with the device's Android id.
        DeviceBindManager.getInstance()
                .bindDevice(context, registrationid, DeviceInfo.peekInstance().getAndroidId(), false);

    }

    @Override
    public void onNotificationDismissed(Context context, String userId) {
        Logger.debug(TAG, "onNotify:   " + "userId: " + userId);

    }
}

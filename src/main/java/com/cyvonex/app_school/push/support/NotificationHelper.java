/*
 * Posts a high-priority, auto-cancelling notification with the default notification sound. Tapping
 * it opens NoticeActionActivity with no_action set, so the tap resumes the app when it is already
 * running. All notifications share NOTIFICATION_ID and are told apart by the caller's tag.
 */
package com.cyvonex.app_school.push.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.push.NoticeActionActivity;

public class NotificationHelper {
    public static int NOTIFICATION_ID = 10000;
    /**
     * Increases on each call to give every PendingIntent its own request code, so one-shot intents
     * from different notifications are not treated as the same PendingIntent.
     */
    private static int requestCounter = 1000;

    public static void showNotification(Context context, String tag, String title, String body) {
        Intent intent = new Intent(context, NoticeActionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("no_action", true);
        // The timestamp in the data URI also makes each intent's data distinct.
        intent.setData(Uri.parse("cyvonex://native?target=notice&timestamp=" + System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCounter++, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // Priority is only set on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(notificationSound);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, NOTIFICATION_ID, notificationBuilder.build());
    }
}

/*
 * Handles the two broadcasts that PushCallback attaches to each notification it posts. A click
 * cancels that notification by id and routes to the action carried in the intent, while a
 * swipe-away only logs.
 */
package com.cyvonex.app_school.push.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.config.Logger;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Defaults to -1 when the extra is absent; PushCallback sets it to the id of the posted
        // notification on both the click and the delete intent.
        int notificaitonId = intent.getIntExtra("id", -1);
        Logger.debug("PushCallBack", "action:  " + action + "   notificaitonId:  " + notificaitonId);
        if (TextUtils.equals("com.cyvonex.app_school.notification_clicked", action)) {
            //click notification to go to a page and delete this notification
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This cancel is needed because PushCallback turns auto-cancel off, so a tapped
            // notification stays until it is cancelled here.
            manager.cancel(notificaitonId);
            String noticeAction = intent.getStringExtra("notice_action");
            Logger.debug("PushCallBack", "noticeAction:  " + noticeAction);
            // An empty action or the launch uri both open the home route; any other value is
            // passed to the router as it is.
            if (TextUtils.isEmpty(noticeAction) || TextUtils.equals("vkschool://app/launch", noticeAction)) {
                RouterManager.getInstance().buildPostcard("/app/home").navigation(context);
            } else {
                RouterManager.getInstance().buildPostcard(noticeAction).navigation(context);
            }

        } else if (TextUtils.equals("com.cyvonex.app_school.notification_canceled", action)) {
            //cancel notification
            Logger.debug("PushCallBack", "onReceive   cancle notification: ");
        }
    }
}

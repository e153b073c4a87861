package com.cyvonex.push.callback;

import android.content.Context;

import com.cyvonex.push.model.PushMessage;

/**
 * 推送结果回调
 */
public interface PushCallback {
    /**
     * 收到推送消息时回调
     */
    void onMessageReceived(Context context, PushMessage msg);

    /**
     * 点击通知栏item时回调
     */
    void onNotificationOpened(Context context, String extra);

    /**
     * 点击关闭通知栏时回调
     */
    void onNotificationDismissed(Context context, String extra);

    /**
     * 注册成功回调
     */
    void onRegistered(Context context, String registrationId);
}

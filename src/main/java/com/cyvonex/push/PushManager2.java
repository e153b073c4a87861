/*
 * Single app-wide entry point for push. init stores the caller's callback and starts JPush through
 * JPushHelper. Each PushCallback method forwards its event to that stored callback.
 */
package com.cyvonex.push;

import android.app.Application;
import android.content.Context;

import com.cyvonex.jpush.JPushHelper;
import com.cyvonex.push.callback.PushCallback;
import com.cyvonex.push.model.PushMessage;

/**
 * 推送管理者
 */
public class PushManager2 implements PushCallback {

    private Application application;

    private PushCallback callback;

    private JPushHelper pushService;

    /**
     * The holder class delays creating the instance until getInstance is first called, and the
     * JVM's class initialization ensures it is created only once.
     */
    private static class SingletonHolder {
        private static final PushManager2 INSTANCE = new PushManager2();
    }

    public static PushManager2 getInstance() {
        return PushManager2.SingletonHolder.INSTANCE;
    }

    /**
     * Must run before events arrive. Each call replaces the callback and starts a new JPushHelper.
     */
    public void init(Application application, boolean isDebug, PushCallback callback) {
        this.application = application;
        this.callback = callback;
        pushService = new JPushHelper(this.application, isDebug);
        pushService.initialize();
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        // Events that arrive before init, or while the callback is null, are dropped.
        if (callback != null) {
            callback.onRegistered(context, registrationId);
        }
    }

    @Override
    public void onMessageReceived(Context context, PushMessage message) {
        if (callback != null) {
            callback.onMessageReceived(context, message);
        }
    }

    @Override
    public void onNotificationOpened(Context context, String extra) {
        if (callback != null) {
            callback.onNotificationOpened(context, extra);
        }
    }

    @Override
    public void onNotificationDismissed(Context context, String extra) {
        if (callback != null) {
            callback.onNotificationDismissed(context, extra);
        }
    }
}

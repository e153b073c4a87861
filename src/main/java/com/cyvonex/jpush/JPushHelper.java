/*
 * Holds an application and a debug flag. On initialize it sets up the JPush SDK (debug output,
 * initialization, then a permission request) and copies the flag into PushLog.
 */
package com.cyvonex.jpush;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.cyvonex.push.log.PushLog;

/**
 * 极光推送
 */

public class JPushHelper {
    private Application application;
    private boolean debugMode;

    public JPushHelper(Application application, boolean debugMode) {
        this.application = application;
        this.debugMode = debugMode;
    }

    public void initialize() {
        // 开启极光推送调试
        JPushInterface.setDebugMode(debugMode);
        // 初始化
        JPushInterface.init(application);
        // 申请权限
        JPushInterface.requestPermission(application);

        // Push logging follows the same flag as SDK debug mode.
        PushLog.enabled = debugMode;
    }
}

/*
 * Launch screen that waits 2 seconds after onResume, then routes to the guide on first use, to
 * login when no access token is stored, and otherwise to home, and finishes. Before that, onCreate
 * tries to pop and run a callback registered under a fixed key, and finishes at once when that
 * reports success. The static launched flag is set before any other work in onCreate.
 */
package com.cyvonex.app_school.framework;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.CallbackStack;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.helper.ActivityHelper;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.config.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;

@Route(path = "/app/splash", extras = 1 | 8 | 0x10)
public class SplashActivity extends BaseActivity {

    /**
     * Public static and never reset here, so it stays true for the rest of the process once any
     * splash has been created.
     */
    public static boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        launched = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Logger.debug("demo_user","SplashActivity   onCreate");

        ActivityHelper.finishWithResult(this);
        boolean popSuccess;
        try {
            // Any exception from the callback stack counts as no callback, so the splash carries
            // on to its timer.
            popSuccess = CallbackStack.getInstance().popAndInvoke("app启动拦截器");
        } catch (Exception e) {
            popSuccess = false;
        }
        if (popSuccess) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("splash_view");
        addSubscription(Observable.timer(2000L, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                onSplashTimeout();
            }
        }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("splash_view");
    }

    private void onSplashTimeout() {
        navigateNext();
    }

    private void navigateNext() {
        String targetRoute = getTargetRoute(getIntent());
        if (null != targetRoute) {
            RouterManager.getInstance().buildPostcard(targetRoute).navigation();
            // Zero animations make the jump from splash to the target screen instant.
            overridePendingTransition(0, 0);
        }
        finish();
    }

    /**
     * A null intent gives no route, so navigateNext only finishes. Otherwise the checks run in
     * order: guide, then login, then home.
     */
    private String getTargetRoute(Intent intent) {
        String targetRoute = null;
        if (null == intent) {
            return null;
        } else {
            if (isFirstLaunch()) {
                targetRoute = "/app/guide";
            } else if (isLoginTokenMissing()) {
                targetRoute = "/user/login";
            } else {
                targetRoute = "/app/home";
            }
        }
        return targetRoute;
    }

    private boolean isLoginTokenMissing() {
        String loginToken = LoginManager.getInstance(this).getAccessToken();
        return TextUtils.isEmpty(loginToken);
    }

    private boolean isFirstLaunch() {
        // check保存的版本号
        int lastGuideVersion = SpHelper.getIntWithDefault(AppPreferences.getInstance(this).lastGuideVersion, 0);
        return lastGuideVersion < 2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

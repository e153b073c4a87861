package com.cyvonex.app_school.network.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.cookies.LoginManager;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers the server's 401 for the signed-in client. The first refusal of the bearer token after a
 * login resets the login state (LoginManager.reset: the token-expired dialog, then the login
 * screen); no request is retried.
 */
public class TokenAuthenticator implements Authenticator {

    private final Context appContext;
    private volatile boolean allowRefresh;

    public TokenAuthenticator(Context context) {
        appContext = context.getApplicationContext();
    }

    public void setAllowRefresh(boolean allowRefresh) {
        this.allowRefresh = allowRefresh;
    }

    public void reset() {
        allowRefresh = false;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        if (allowRefresh && response.request().header("Authorization") != null) {
            allowRefresh = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance(appContext).reset();
                }
            });
        }
        return null;
    }

    /**
     * Opens the login screen, for a page that asks the user to sign in.
     */
    public void login(Activity activity, Bundle extras) {
        RouterManager.getInstance().buildPostcard("/user/login").with(extras).navigation(activity);
    }
}

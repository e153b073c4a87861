/*
 * Sets up the app's shared static HTTP state. init must run first: it creates the token
 * authenticator, initializes RestClient with it, sets headers based on whether an access token is
 * stored, and then builds a second Retrofit with path, header and logging interceptors. login and
 * logout reset the authenticator and swap RestClient's headers. parseError and showError turn a
 * failed HTTP response into a toast.
 */
package com.cyvonex.app_school.net;

import app.rest.RestClient;
import app.rest.interceptor.HeaderInterceptor;
import app.rest.interceptor.LoggingInterceptor;
import app.rest.interceptor.PathInterceptor;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.network.auth.TokenAuthenticator;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ApiClient {

    public static Retrofit client;
    public static TokenAuthenticator authManager;

    public static Retrofit getClient(boolean isOneCourse) {
       // true selects RestClient's Retrofit and false selects the one built here; the latter stays
       // null until init has run.
       return isOneCourse ? RestClient.retrofit : client;
    }

    public static void init(Context context) {
        String baseUrl = AppConfig.campusApiUrl;
        String project = context.getString(R.string.app_name);
        initAuth(context, baseUrl, project);
        initClient(context, baseUrl, project);
    }

    private static void initAuth(Context context, String baseUrl, String project) {
        authManager = new TokenAuthenticator(context);
        RestClient.init(context, baseUrl, project, authManager);
        String token = LoginManager.getInstance(context).getAccessToken();
        // With no stored token, only the common headers are set and refresh stays off; with a
        // token, a Bearer header is added and refresh is allowed.
        if (TextUtils.isEmpty(token)) {
            RestClient.setHeaders(commonHeaders());
        } else {
            RestClient.setHeaders(authHeaders(token));
            authManager.setAllowRefresh(true);
        }
    }

    private static void initClient(Context context, String baseUrl, String project) {
        OkHttpClient httpClient = buildClient(context, project);
        client = RestClient.createRetrofit(baseUrl, httpClient);
    }

    private static OkHttpClient buildClient(Context context, String project) {
        PathInterceptor pathInterceptor = new PathInterceptor();
        HeaderInterceptor headerInterceptor = new HeaderInterceptor();
        // This client gets the common headers once, at build time: it never carries Authorization,
        // saveSession and clearSession do not change it, and its X-Request-ID stays fixed.
        headerInterceptor.setHeaders(commonHeaders());
        LoggingInterceptor logInterceptor = new LoggingInterceptor(context, project);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(pathInterceptor);
        builder.addInterceptor(headerInterceptor);
        // Logging is added as a network interceptor, so it runs after the two application
        // interceptors above and sees the request they produce.
        builder.addNetworkInterceptor(logInterceptor);
        return builder.build();
    }

    private static Map<String, String> authHeaders(String token) {
        // Starts from a fresh common map, so each call also makes a new X-Request-ID.
        Map<String, String> headers = commonHeaders();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    private static Map<String, String> commonHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Common", DeviceInfo.peekInstance().toQueryString());
        // A new 32-character id from a 62-symbol alphabet for each map; the sequence header is
        // always "0".
        headers.put("X-Request-ID", randomId(32));
        headers.put("X-Request-Seq", "0");
        return headers;
    }

    private static String randomId(int length) {
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        // Each character is drawn independently from the 62 letters and digits; a length of 0
        // gives an empty string.
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    public static void saveSession(String token, String refreshToken) {
        LoginManager.getInstance(BaseApplication.getInstance()).setAccessToken(token);
        LoginManager.getInstance(BaseApplication.getInstance()).setRefreshToken(refreshToken);
        // Stores both tokens and switches RestClient to Bearer headers without touching the
        // authenticator's refresh flag.
        RestClient.setHeaders(authHeaders(token));
    }

    public static void clearSession() {
        // Empty strings mark the logged-out state, which initAuth's isEmpty check reads on the
        // next start.
        LoginManager.getInstance(BaseApplication.getInstance()).setAccessToken("");
        LoginManager.getInstance(BaseApplication.getInstance()).setRefreshToken("");
        RestClient.setHeaders(commonHeaders());
    }

    public static void login(String token, String refreshToken) {
        // Requires init first, since authManager is null before it; refresh is allowed only after
        // the new tokens are saved.
        authManager.reset();
        saveSession(token, refreshToken);
        authManager.setAllowRefresh(true);
    }

    public static void logout() {
        authManager.reset();
        clearSession();
    }

    public static ErrorMessage parseError(HttpException response) {
        ErrorMessage msg = null;
        try {
            Response errorResponse = response.response();
            if (errorResponse != null) {
                // Gson gives null for an empty body, which the fallback below also covers.
                msg = new Gson().fromJson(errorResponse.errorBody().string(), ErrorMessage.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Never returns null: a missing response, an unreadable body or malformed JSON gives code
        // -1 with an empty errmsg.
        if (msg == null) {
            msg = new ErrorMessage();
            msg.setCode(-1);
            msg.setErrmsg("");
        }
        return msg;
    }

    public static void showError(int code, ErrorMessage msg) {
        Context context = BaseApplication.getInstance();
        // Codes of 500 and above always show the default text; below that the server's message is
        // shown centred when it is non-empty, and msg must not be null.
        if (code >= 500) {
            ToastUtil.show(context, context.getString(R.string.error_msg_default));
        } else {
            String message = msg.getErrmsg();
            if (!TextUtils.isEmpty(message)) {
                ToastUtil.showCentered(context, message);
            } else {
                ToastUtil.show(context, context.getString(R.string.error_msg_default));
            }
        }
    }

    public static void showNetError(Throwable error) {
        Context context = BaseApplication.getInstance();
        // The error itself is ignored; every throwable shows the same network message.
        ToastUtil.show(context, context.getString(R.string.toast_error_net));
    }
}

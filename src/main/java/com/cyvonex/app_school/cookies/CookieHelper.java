/*
 * Writes an app_env device-info cookie and a login token cookie into the WebView cookie store for
 * two domains, one per configured URL, so WebView pages get the same device data and session. One
 * lazily created instance holds the application context and both cookie managers; writeCookies
 * clears session and expired cookies, sets four cookies, then syncs.
 */
package com.cyvonex.app_school.cookies;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.config.Logger;

public class CookieHelper {
    private static CookieHelper instance;
    private final Context appContext;
    private final CookieManager cookieManager;
    private final CookieSyncManager cookieSyncManager;
    /**
     * Cookie lifetime in seconds: 31449600 / 86400 = 364 days.
     */
    private static final String maxAge = String.valueOf(31449600L);
    /**
     * Only the first call's context is used; later calls get the existing instance whatever
     * context they pass.
     */
    public static CookieHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (CookieHelper.class) {
                if (instance == null) {
                    instance = new CookieHelper(context);
                }
            }
        }
        return instance;
    }

    private CookieHelper(Context context) {
        // Keeping the application context means the singleton does not hold the caller's Activity.
        this.appContext = context.getApplicationContext();
        this.cookieManager = CookieManager.getInstance();

        // CookieSyncManager must be created before getInstance can return it.
        CookieSyncManager.createInstance(appContext);
        cookieSyncManager = CookieSyncManager.getInstance();
    }

    public void writeCookies() {

        // Clears cookies that have no expiry and those already expired; every cookie set below
        // carries Max-Age, so none of them is a session cookie.
        cookieManager.removeSessionCookie();//移除
        cookieManager.removeExpiredCookie();
        StringBuilder cookie1 = new StringBuilder();
        cookie1.append("app_env").append("=").append(DeviceInfo.peekInstance().toEncodedJson()).append(";")
                .append("Domain=").append(".campus.example").append(";")
                .append("Max-Age=").append(maxAge).append(";")
                .append("Path=").append("/").append(";");
        
        StringBuilder cookie11 = new StringBuilder();
        String token = LoginManager.getInstance(BaseApplication.getInstance()).getAccessToken();
        Logger.error("cookie_debug", "token present: " + (token != null));
        // With no token the value is empty and Max-Age is 0, which tells the store to delete any
        // token cookie it holds for this domain rather than keep a stale one.
        cookie11.append("token").append("=").append(token == null ? "" : token).append(";")
                .append("Domain=").append(".campus.example").append(";")
                .append("Max-Age=").append(token == null ? "0" : maxAge).append(";")
                .append("Path=").append("/").append(";");

        StringBuilder cookie2 = new StringBuilder();
        cookie2.append("app_env").append("=").append(DeviceInfo.peekInstance().toEncodedJson()).append(";")
                .append("Domain=").append(".portal.example").append(";")
                .append("Max-Age=").append(maxAge).append(";")
                .append("Path=").append("/").append(";");


        StringBuilder cookie22 = new StringBuilder();
        Logger.error("cookie_debug", "token present: " + (token != null));
        cookie22.append("token").append("=").append(token == null ? "" : token).append(";")
                .append("Domain=").append(".portal.example").append(";")
                .append("Max-Age=").append(token == null ? "0" : maxAge).append(";")
                .append("Path=").append("/").append(";");
        Logger.error("cookie_debug", "token present: " + (token != null));
        // setCookie takes one cookie string per call, so each is set on its own: the campus-domain
        // cookies go with campusApiUrl and the portal-domain cookies with websiteUrl.
        cookieManager.setCookie(AppConfig.campusApiUrl, cookie1.toString().trim());//添加
        cookieManager.setCookie(AppConfig.campusApiUrl, cookie11.toString().trim());//添加
        cookieManager.setCookie(AppConfig.websiteUrl, cookie2.toString().trim());//添加
        cookieManager.setCookie(AppConfig.websiteUrl, cookie22.toString().trim());//添加

        Logger.error("cookie_debug","current backup host" + AppConfig.websiteUrl);
        Logger.error("cookie_debug","https cookie present: " + (cookieManager.getCookie("https://www.portal.example") != null));
        Logger.error("cookie_debug","http cookie present: " + (cookieManager.getCookie("http://www.portal.example") != null));
        // Flushes the cookie changes to persistent storage.
        cookieSyncManager.sync();
    }
}

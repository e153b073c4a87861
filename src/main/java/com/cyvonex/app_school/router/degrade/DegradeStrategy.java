/*
 * Handles a uri the router could not open by trying these steps in order: a configured redirect, a
 * rewrite of the app's own vkschool scheme, the in-app web view for http and https, the configured
 * fallback page, and finally a toast. The first step that navigates returns. DegradeConfig
 * supplies the redirect map and the fallback path.
 */
package com.cyvonex.app_school.router.degrade;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.Postcard;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.android.router.UriCallback;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.router.service.RouterService;
import com.cyvonex.config.Logger;

import java.net.URLEncoder;

/**
 * Handles a uri that could not be routed directly.
 */
public class DegradeStrategy implements UriCallback {


    @Override
    public void handleUri(Uri uri) {
        Logger.debug("jdoe", "DegradeStrategyImpl  resolveDegrade  uri = " + uri);
        if (uri != null) {
            Postcard postcard = RouterManager.getInstance().buildPostcardFromUri(uri);
            if (DegradeConfig.redirectMap != null && !DegradeConfig.redirectMap.isEmpty()) {
                String uriStr = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
                String fallbackPath = DegradeConfig.redirectMap.get(uriStr);
                if (!TextUtils.isEmpty(fallbackPath)) {
                    Postcard tmptPostCard = RouterManager.getInstance()
                            .buildPostcard(fallbackPath);
                    // Redirects only when the fallback resolves to a different path than the uri
                    // itself, which keeps a route from redirecting to itself; otherwise the later
                    // steps run.
                    if (tmptPostCard != null && postcard != null
                            && !TextUtils.equals(tmptPostCard.getPath(), postcard.getPath())) {
                        //redirect to fallbackPath if the RoutePath is not the same as fallbackPath.
                        tmptPostCard.navigation();
                        return;
                    }
                }
            }

            //resolve from Uri
            String scheme = uri.getScheme();
            // If resolvePostcard finds nothing, control falls to the checks below. Since the
            // scheme is not http, they end at the fallback page or the toast.
            if (TextUtils.equals(scheme, "vkschool")) {
                Postcard tmpPostcard = resolvePostcard(uri);
                if (tmpPostcard != null) {
                    // For the closeWeb rewrite, navigation yields the RouterService provider,
                    // whose closeWeb must then be called; any other result is ignored.
                    Object service = tmpPostcard.navigation();
                    if (service instanceof RouterService) {
                        ((RouterService) service).closeWeb();
                    }
                    return;
                }
            }

            if (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https")) {
                //open web links in the in-app web view
                RouterManager.getInstance()
                        .buildPostcard("/web/webview").withString("url", uri.toString())
                        .navigation();

            } else {
                // fall back to the default degrade page
                String fallbackPath = DegradeConfig.fallbackPath;
                if (!TextUtils.isEmpty(fallbackPath)) {
                    RouterManager.getInstance()
                            .buildPostcard(fallbackPath).navigation();
                }else {
                    // Posting to the main looper lets the toast be shown whichever thread called
                    // handleUri.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(BaseApplication.getInstance(), "该功能暂时未开放，请升级当前版本");
                        }
                    });
                }
            }
        }
    }

    /**
     * Maps the host of a vkschool uri to a postcard. open goes to the web view or to the given
     * url, share builds a share route, login opens the login route, and closeWeb targets the
     * RouterService route. Any other host gives null.
     */
    private Postcard resolvePostcard(Uri uri) {
        Postcard tmpPostcard = null;
        String host = uri.getHost();
        if (TextUtils.equals(host, "open")) {
            String target = uri.getQueryParameter("target");
            String url = uri.getQueryParameter("url");
            String title = uri.getQueryParameter("title");

            if (TextUtils.equals(target, "browser")) {
                String webTargetUrl = "vkschool://web/webview" + "?url="
                        + URLEncoder.encode(url == null ? "" : url) + "&title="
                        + title;
                tmpPostcard = RouterManager.getInstance()
                        .buildPostcard(webTargetUrl);
            } else if (url != null) {
                tmpPostcard = RouterManager.getInstance().buildPostcard(url);
            }
        } else if (TextUtils.equals(host, "share")) {
            String shareUrl = "vkschool://app/share" +
                    "?title=" + Uri.encode(uri.getQueryParameter("title")) +
                    "&desc=" + Uri.encode(uri.getQueryParameter("description")) +
                    "&thumbnail=" + Uri.encode(uri.getQueryParameter("thumbnail")) +
                    "&link=" + Uri.encode(uri.getQueryParameter("link"));
            tmpPostcard = RouterManager.getInstance().buildPostcard(shareUrl);
        } else if (TextUtils.equals(host, "login")) {
            tmpPostcard = RouterManager.getInstance().buildPostcard("vkschool://user/login");
        } else if (TextUtils.equals(host, "closeWeb")) {
            Uri uri1 = Uri.parse("vkschool://service/closeWeb").buildUpon()
                    .appendQueryParameter("action", "closeWeb")
                    .build();

            tmpPostcard = RouterManager.getInstance().buildPostcardFromUri(uri1);
        }
        return tmpPostcard;
    }
}

/*
 * Connects a BaseWebView to the header of the page held in rootLayout, meaning its back button,
 * title text and share button. bind() must run before pages load: it finds those views, installs
 * RouterWebViewClient and TitleUpdater, and registers a bridge handler for "share/info". Each
 * navigation URL is offered first to the hybrid bridge, then checked against the login URL, and
 * then sent to the router if it uses the app's custom scheme. release() reverses bind() by
 * clearing the activity, blanking the page and unregistering the handler. onPause and onResume
 * forward to the WebView.
 */
package com.cyvonex.app_school.webview;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.config.Logger;
import com.cyvonex.vkhybridge.HybridBridge;
import com.cyvonex.vkhybridge.bridge.BridgeHandler;
import com.cyvonex.vkhybridge.bridge.BridgeResponder;

import java.net.URLEncoder;

import org.json.JSONObject;

public class WebPageController {

    private RelativeLayout rootLayout;
    private BaseWebView webView;

    private Activity activity;
    /**
     * When true, going back finishes the activity even if the WebView still has history.
     */
    private boolean finishOnBack = false;
    private boolean backEnabled = true;
    private TextView titleView;
    private View backButton;
    private View shareButton;

    // handles "share/info" calls from the page
    private BridgeHandler bridgeHandler;

    public WebPageController(RelativeLayout rootLayout, BaseWebView webView) {
        this.rootLayout = rootLayout;
        this.webView = webView;
    }

    public void bind(final Activity activity) {
        this.activity = activity;
        backButton = rootLayout.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        titleView = (TextView) rootLayout.findViewById(R.id.tv_title);
        shareButton = rootLayout.findViewById(R.id.btn_share);
        webView.setWebViewClient(new RouterWebViewClient());
        webView.setWebChromeClient(new TitleUpdater());

        // Runs when the page calls "share/info". optString turns missing fields into empty
        // strings. The share button is shown only when link is non-empty, and a later call without
        // a link leaves the button as an earlier call set it.
        bridgeHandler = new BridgeHandler("share/info", webView.getContentView()) {
            @Override
            public void handle(JSONObject in, final BridgeResponder responder) {
                final String title = in.optString("title");
                final String description = in.optString("description");
                final String thumbnail = in.optString("thumbnail");
                final String link = in.optString("link");
                if (!TextUtils.isEmpty(link)) {
                    shareButton.setVisibility(View.VISIBLE);
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each value is URL-encoded into a router URL. The values are captured
                            // when the page calls, so a later "share/info" call replaces this
                            // listener with new values.
                            String url = "vkschool://app/share?title=" + URLEncoder.encode(title) + "&desc=" + URLEncoder.encode(description) + "&thumbnail=" + URLEncoder.encode(thumbnail) + "&link=" + URLEncoder.encode(link);
                            RouterManager.getInstance().buildPostcard(url).navigation(activity);
                        }
                    });
                }
            }
        };
        // Stays registered until release() unregisters this same handler.
        HybridBridge.registerHandler(bridgeHandler);
    }

    public void loadHtml(String html) {
        // The HTML is loaded as text/html data in UTF-8 through BaseWebView.loadHtml.
        loadData(null, html);
    }

    public void loadUrl(String host, String path) {
        // path is loaded as the whole URL, so it must be complete on its own.
        String url = path;
        webView.loadUrl(url);
    }

    public void loadData(String host, String html) {
        webView.loadHtml(html);
    }

    /**
     * With no history the activity is finished, and otherwise the WebView steps back one page
     * unless finishOnBack is set.
     */
    public void goBack() {
        if (!webView.canGoBack()) {
            finishActivity();
        } else if (finishOnBack){
            finishActivity();
        } else {
            webView.goBack();
        }
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event){
        boolean ret = false;
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                goBack();
                // Only the back key is consumed; every other key returns false so the activity can
                // handle it.
                ret = true;
                break;
        }
        return ret;
    }

    public void onPause(){
        if(null!=webView && webView.getContentView() != null) {
            webView.getContentView().onPause();
        }
    }

    public void onResume(){
        if(null!=webView && webView.getContentView() != null) {
            webView.getContentView().onResume();
        }
    }

    public void release(){
        // Clearing the activity first stops finishActivity and shouldOverrideUrl from acting on it
        // after release.
        activity = null;
        webView.loadUrl("about:blank");
        HybridBridge.unregisterHandler(bridgeHandler);
    }

    private void finishActivity() {
        if(null != activity) {
            activity.finish();
            // Clearing the field means that repeated back presses call finish only once.
            activity = null;
        }
    }

    //运行在主线程
    private class RouterWebViewClient extends BaseWebView.WebViewCallback {

        /**
         * Set by the first login URL, so login starts at most once per client. A later login URL
         * falls through to the scheme check and goes to the router.
         */
        private boolean loginTriggered = false;

        @Override
        public boolean shouldOverrideUrl(WebView view, String url) {
            Logger.error("webdebug","shouldOverrideUrlLoading(WebView view, String url) url = " +url);
            // With no activity, for example after release, the method returns false and the
            // WebView loads the URL itself.
            if (null != url && null != activity) {
                if (HybridBridge.getInstance().shouldOverrideUrl(view, url)) {
                    return true;
                }
                if (!loginTriggered && TextUtils.equals(url, "vkschool://login")) {
                    // Login is started and the page is reloaded straight away, without waiting for
                    // login to finish.
                    ApiClient.authManager.login(activity, null);
                    if (null != webView) {
                        webView.reload();
                    }
                    loginTriggered = true;
                    return true;
                }
                Uri uri = Uri.parse(url);
                if (null == uri) {
                    return false;
                }
                String scheme = uri.getScheme();
                if(TextUtils.equals(scheme, "vkschool")
                        || TextUtils.equals(scheme, "vkschool")){
                    // Any URL with the app's custom scheme is handed to the router and kept out of
                    // the WebView.
                    RouterManager.getInstance().buildPostcardFromUri(uri).navigation();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(null != webView && null != webView.getContentView()) {
                // Makes sure the page content is visible once a load finishes.
                webView.getContentView().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error("webdebug"," onReceivedError failUrl = "  +failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    private class TitleUpdater extends BaseWebView.TitleCallback{

        @Override
        public void onTitleChanged(WebView view, String title) {
            // A null or empty title is ignored, so the header keeps the previous title.
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
        }
    }

}

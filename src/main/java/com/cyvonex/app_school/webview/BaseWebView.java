/*
 * Wraps a WebView, a progress bar and a tappable error view, all inflated from
 * base_webview_layout, in one FrameLayout. The private client classes turn WebView events into
 * shared state (loadState, currentUrl, timedOut) and into visibility changes. They then forward
 * those events to an optional WebViewCallback and TitleCallback. Each page start arms a 10-second
 * timeout that shows the error view, and a page finish or a load error cancels it. Tapping the
 * error view reloads the page, hides the error view 500 ms later and notifies the retry listener.
 * A full-screen custom view is tracked one at a time and handed to a CustomViewStateListener.
 */
package com.cyvonex.app_school.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.config.Logger;

public class BaseWebView extends FrameLayout implements View.OnClickListener {
    private WebView webView;
    private ProgressBar progressBar;
    private View errorView;

    private WebViewCallback webViewCallback;
    private TitleCallback titleCallback;
    private OnRetryListener retryListener;

    private CustomViewStateListener customViewListener;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Stays NONE until the first onPageStarted. Progress events are acted on only while it is
     * START, so a late progress report after FINISHED cannot bring the bar back.
     */
    private LoadState loadState = LoadState.NONE;

    /**
     * Bound to the main looper so that hideErrorRunnable runs on the UI thread. The error and
     * timeout paths remove any pending hide from it, so a hide queued by a retry cannot hide a
     * newer error.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only in onPageStarted, so it holds the URL of the last load that started, while getUrl()
     * asks the WebView directly.
     */
    private String currentUrl;

    private Context context;

    public BaseWebView(Context context) {
        super(context);
        this.context = context;
        // initViews must run first, because initSettings configures the webView field that it
        // looks up.
        initViews(context);
        initSettings();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
        initSettings();

    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.base_webview_layout, this);
        webView = (WebView) findViewById(R.id.base_webview_content);
        progressBar = (ProgressBar) findViewById(R.id.base_webview_progress);

        errorView = findViewById(R.id.wv_error_net);
        // The error view itself is the tap target, and onClick treats a tap on it as a retry.
        errorView.setOnClickListener(this);
    }

    private void initSettings() {
        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= 19) {
            // The FLAG_DEBUGGABLE bit is non-zero only in debuggable builds.
            // setWebContentsDebuggingEnabled is static, so it affects every WebView in the
            // process, and it exists only from API 19.
            boolean isDebug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebug) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);

        // These internal clients are installed once and are never replaced. Outside code hooks in
        // through the WebViewCallback and TitleCallback objects that they forward to.
        webView.setWebViewClient(new BaseWebViewClient());
        webView.setWebChromeClient(new BaseWebChromeClient());
        // Removes these three names from the objects that page JavaScript can reach.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wv_error_net) {
            // The WebView stays hidden until onPageFinished shows it again. If the reload fails,
            // onReceivedError cancels the pending 500 ms hide, so the error view stays up.
            webView.reload();
            // hide the error view after 500 ms
            mainHandler.postDelayed(hideErrorRunnable, 500);
            webView.setVisibility(GONE);

            if (retryListener != null) {
                retryListener.onRetry();
            }

        }
    }

    /**
     * Only stores the callback. The WebView keeps BaseWebViewClient, and that client calls this
     * callback.
     */
    public void setWebViewClient(WebViewCallback callback) {
        this.webViewCallback = callback;
    }

    public void setWebChromeClient(TitleCallback callback) {
        this.titleCallback = callback;
    }

    public void setOnActionListener(OnRetryListener listener) {
        this.retryListener = listener;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void loadHtml(String html) {
        webView.loadData(html, "text/html", "UTF-8");
    }

    public void goBack() {
        webView.goBack();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public void reload() {
        webView.reload();
    }

    /**
     * Posted 500 ms after a retry tap, so the error view lingers briefly while the reload starts.
     */
    private Runnable hideErrorRunnable = new Runnable() {
        @Override
        public void run() {
            errorView.setVisibility(GONE);
        }
    };

    public String getCurrentUrl() {
        return currentUrl;
    }

    public WebView getContentView() {
        return webView;
    }

    public void setOnCustomViewStateChangeListener(CustomViewStateListener listener) {
        this.customViewListener = listener;
    }

    /**
     * Updates state and visibility first and then forwards each event to webViewCallback when one
     * is set.
     */
    private class BaseWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (webViewCallback != null) {
                try {
                    // The base WebViewCallback.shouldOverrideUrl throws UrlInterceptException.
                    // Catching it here means the callback did not override that method, so the
                    // default decision on the next line applies.
                    return webViewCallback.shouldOverrideUrl(view, url);
                } catch (UrlInterceptException ignored) {
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadState = LoadState.START;
            progressBar.setVisibility(VISIBLE);
            currentUrl = url;
            if (webViewCallback != null) {
                webViewCallback.onPageStarted(view, url, favicon);
            }
            // Each start queues another copy of timeoutRunnable without removing earlier ones.
            // With a redirect, for example, two starts queue two copies, and removeCallbacks in
            // onPageFinished clears both.
            startTimeout();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cancelled before anything else, so the timeout cannot fire after the page has
            // finished.
            cancelTimeout();
            super.onPageFinished(view, url);
            Logger.debug("BaseWebView","onPageFinished(WebView, String)");
            loadState = LoadState.FINISHED;
            progressBar.setVisibility(GONE);
            webView.setVisibility(VISIBLE);
            // Only an error view raised by the timeout is hidden here. One shown by
            // onReceivedError stays visible even though the WebView is made visible again.
            if (timedOut) {
                timedOut = false;
                errorView.setVisibility(GONE);
            }

            if (webViewCallback != null) {
                webViewCallback.onPageFinished(view, url);
            }

            if (titleCallback != null) {
                // The title is also pushed here, besides in onReceivedTitle, so the callback may
                // get the same title twice for one page.
                titleCallback.onTitleChanged(view, view.getTitle());
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
           cancelTimeout();
            timedOut = false;
            super.onReceivedError(view, errorCode, description, failingUrl);
            webView.setVisibility(GONE);
            // Drops a pending hide from a retry tap, so this new error stays visible.
            mainHandler.removeCallbacks(hideErrorRunnable);
            errorView.setVisibility(VISIBLE);

            if (webViewCallback != null) {
                webViewCallback.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            Logger.debug("BaseWebView","onPageCommitVisible(WebView, String)");
        }

    }

    private class BaseWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Example: while loading, 45 shows the bar at 45 out of 100, and 100 hides it before
            // onPageFinished does.
            if (loadState == LoadState.START) {
                if (newProgress == 100) {
                    Logger.debug("BaseWebView","onProgressChanged: "+newProgress);
                    progressBar.setVisibility(GONE);
                } else {
                    progressBar.setVisibility(VISIBLE);
                    progressBar.setMax(100);
                    progressBar.setProgress(newProgress);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (titleCallback != null) {
                titleCallback.onTitleChanged(view, title);
            }

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Logger.debug("BaseWebView","message:  " + message);
            if(message!=null) {
                ToastUtil.show(context, message);
            }
            // No alert dialog is shown: the message becomes a toast, the result is confirmed at
            // once so the page's script carries on, and returning true marks the alert as handled.
            result.confirm();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is tracked at a time, so a second request is told at once that
            // its view is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
            } else {
                if (customViewListener != null) {
                    customViewListener.onCustomViewShown(view);
                }
                // This class does not add the view to any layout; only the listener receives it.
                customView = view;
                customViewCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            if (customView != null) {
                if (customViewListener != null) {
                    customViewListener.onCustomViewHidden();
                }
                customView = null;
                // The listener is told first, then the field is cleared and the WebView's own
                // callback is run, so a later onShowCustomView is accepted.
                customViewCallback.onCustomViewHidden();
            }
        }
    }

    /**
     * Thrown only by the default shouldOverrideUrl, as a signal that BaseWebViewClient catches.
     */
    private static class UrlInterceptException extends RuntimeException {

    }

    /**
     * Its methods are no-ops by default, so subclasses override only the events they need.
     */
    public static class WebViewCallback {
        public boolean shouldOverrideUrl(WebView view, String url) {
            throw new UrlInterceptException();
        }
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }
        public void onPageFinished(WebView view, String url) {

        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }
    }

    /**
     * 标题回调
     */
    public static class TitleCallback {
        /**
         * Gets whatever title the WebView reports, which may be null or empty.
         */
        public void onTitleChanged(WebView view, String title) {

        }
    }

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * Moves from NONE to START on each page start and to FINISHED on each finish.
     */
    enum LoadState {
        NONE, START, FINISHED
    }

    public interface CustomViewStateListener {
        void onCustomViewShown(View view);
        void onCustomViewHidden();
    }

    // 动态加载webview 超时机制
    private Handler timeoutHandler=new Handler();

    /**
     * Set when the 10-second timeout fires and cleared by onPageFinished or onReceivedError.
     */
    private boolean timedOut = false;

    private Runnable timeoutRunnable=new Runnable() {
        @Override
        public void run() {
                timedOut = true;
                // Shows the same view state as a load error, so tapping the error view retries the
                // load in the same way.
                webView.setVisibility(GONE);
                mainHandler.removeCallbacks(hideErrorRunnable);
                errorView.setVisibility(VISIBLE);
        }
    };

    private void startTimeout() {

       // 10000 ms, which is 10 seconds after each onPageStarted.
       timeoutHandler.postDelayed(timeoutRunnable,10000);
    }

    private void cancelTimeout() {
        // removeCallbacks drops every queued copy of the runnable, not just the latest one.
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

}

/*
 * Activity at route "/web/webview" that shows either a remote URL or an inline HTML string in a
 * BaseWebView, through a WebPageController that also drives the title bar, key handling and
 * pause/resume. The url, title and data extras are injected in BaseActivity.onCreate and read
 * again on each new intent, with non-empty data taking precedence over url. When the page shows a
 * custom view, as in fullscreen video, that view goes into a black overlay in landscape until it
 * is hidden. On destroy it routes to "/app/home" if MainActivity is not alive.
 */
package com.cyvonex.app_school.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.webview.BaseWebView;
import com.cyvonex.app_school.webview.WebPageController;

@Route(path = "/web/webview")
public class BaseWebViewActivity extends BaseActivity {
    @Autowired
    String url;
    @Autowired
    String title;
    @Autowired
    String data;
    private RelativeLayout titleBar;

    private WebPageController webViewController;
    private FrameLayout fullscreenContainer;
    private RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(10);

        setContentView(R.layout.activity_webview);

        titleBar = findViewById(R.id.rl_title);
        // The fullscreen listener is attached before any content loads, so video pages can enter
        // the custom view from their first load.
        BaseWebView baseWebView = findViewById(R.id.webview_content);
        rootLayout = findViewById(R.id.layout_root);
        baseWebView.setOnCustomViewStateChangeListener(fullscreenListener);

        webViewController = new WebPageController(titleBar, baseWebView);
        webViewController.bind(this);

        loadContent();
    }

    private void loadContent() {
        // Null or empty data loads url with title; otherwise data is rendered as HTML and url and
        // title are ignored.
        if (TextUtils.isEmpty(data)) {
            webViewController.loadUrl(title, url);
        } else {
            webViewController.loadHtml(data);
        }
    }

    /**
     * Opts out of BaseActivity's FLAG_FULLSCREEN, so this window keeps the status bar.
     */
    @Override
    protected boolean shouldFullScreen() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // All three fields are overwritten, so an extra missing from the new intent becomes null;
        // e.g. a new intent with only url clears the old data and loads that url.
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        data = intent.getStringExtra("data");

        loadContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("web_view");
        if (webViewController != null) {
            webViewController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("web_view");
        if (webViewController != null) {
            webViewController.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base class has dismissed tracked dialogs and unregistered from
        // ActivityStack.
        webViewController.release();

        // Routes to "/app/home" whenever MainActivity.isAlive is false, e.g. when this page was
        // opened with no home screen beneath it.
        if(!MainActivity.isAlive){
            RouterManager.getInstance().buildPostcard("/app/home").navigation();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event goes to the controller, whose return value decides whether it is
        // consumed; super.onKeyDown is not called here.
        return webViewController.handleKeyDown(keyCode, event);
    }

    //全屏播放
    private BaseWebView.CustomViewStateListener fullscreenListener = new BaseWebView.CustomViewStateListener() {
        @Override
        public void onCustomViewShown(View view) {
            // Forces landscape, then wraps the web view's custom view in a full-size black
            // container added on top of rootLayout's children.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            fullscreenContainer = new FrameLayout(BaseWebViewActivity.this);
            fullscreenContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
            fullscreenContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            rootLayout.addView(fullscreenContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onCustomViewHidden() {
            // Restores portrait and removes the container together with the custom view it holds.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
            rootLayout.removeView(fullscreenContainer);
            fullscreenContainer = null;
        }
    };
}

/*
 * Abstract landscape activity that places every layout passed to setContentView inside
 * R.layout.activity_super, a shell with a header bar and back button, a content container and
 * three ViewStubs for loading, network-error and server-error states. The public state methods
 * show one state and hide the others, inflating each stub on first use; tapping an error view
 * calls the subclass's onRetry. Header views can be added or removed, and the back button finishes
 * the activity unless another listener replaces it.
 */
package com.cyvonex.app_school.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.cyvonex.app_school.R;
import com.cyvonex.config.Logger;

public abstract class SuperActivity extends BaseActivity {
    private static final String TAG = SuperActivity.class.getSimpleName();

    private RelativeLayout rootLayout;

    private RelativeLayout headContainer;
    private RelativeLayout contentContainer;
    private View contentView;

    private View headBackButton;

    /**
     * Each stays null until first shown, and setContentView resets all three because its fresh
     * shell brings new, uninflated stubs.
     */
    private View loadingView;
    private View networkErrorView;
    private View serverErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void setContentView(int layoutResID) {
        Logger.info(TAG, "setContentView: ");
        super.setContentView(R.layout.activity_super);
        loadingView = null;
        networkErrorView = null;
        serverErrorView = null;
        rootLayout = findViewById(R.id.super_root_layout);
        headContainer = findViewById(R.id.super_head_container);
        contentContainer = findViewById(R.id.super_content_container);

        //初始化标题栏返回按钮
        headBackButton = findViewById(R.id.super_head_back_button);
        initHeadBackButton();

        if (contentView != null) {
            contentContainer.removeView(contentView);
        }
        // Inflated with no parent, so the layout root's own layout params are dropped and
        // MATCH_PARENT in both directions is applied instead.
        contentView = getLayoutInflater().inflate(layoutResID, null);
        contentContainer.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Valid only after setContentView; before that rootLayout is null.
     */
    public void setRootBackground(int resId) {
        rootLayout.setBackgroundResource(resId);
    }

    //点击回调方法
    public abstract void onRetry();

    public void showNetworkError() {
        hideLoading();
        hideContentView();
        hideServerErrorView();
        showNetworkErrorView();
    }

    /**
     * Same hide-then-show order as showNetworkError with the error views swapped, leaving the
     * server-error view as the only one visible.
     */
    public void showServerError2() {
        hideLoading();
        hideContentView();
        hideNetworkErrorView();
        showServerErrorView();
    }

    public void startLoading() {
        setLoading(false);
    }

    /**
     * true hides the content behind the loading view; false keeps it visible underneath.
     * startLoading passes false.
     */
    public void setLoading(boolean leastOne) {
        hideNetworkErrorView();
        hideServerErrorView();
        if (leastOne) {
            hideContentView();
        } else {
            showContentView();
        }
        showLoading2();
    }

    public void showContent() {
        hideNetworkErrorView();
        hideServerErrorView();
        hideLoading();
        showContentView();
    }

    private void showLoading2() {
        if (loadingView == null) {//加载状态内容
            loadingView = ((ViewStub) findViewById(R.id.super_loading_stub)).inflate();
            // The empty click handler consumes taps so the content underneath does not receive
            // them while loading.
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showContentView() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void hideContentView() {
        contentContainer.setVisibility(View.GONE);
    }

    private void showNetworkErrorView() {
        if (networkErrorView == null) {//网络异常稍后填充
            // A ViewStub can be inflated only once, so the inflated view is kept and later calls
            // only change its visibility.
            networkErrorView = ((ViewStub) findViewById(R.id.super_error_net_stub)).inflate();
            networkErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        }
        networkErrorView.setVisibility(View.VISIBLE);
    }

    private void hideNetworkErrorView() {
        if (networkErrorView != null) {
            networkErrorView.setVisibility(View.GONE);
        }
    }

    private void showServerErrorView() {
        if (serverErrorView == null) {//服务器异常稍后填充
            // Same one-time inflation as the network-error view, with the same onRetry tap
            // handler.
            serverErrorView = ((ViewStub) findViewById(R.id.super_error_server_stub)).inflate();
            serverErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRetry();
                }
            });
        }
        serverErrorView.setVisibility(View.VISIBLE);
    }

    private void hideServerErrorView() {
        if (serverErrorView != null) {
            serverErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * Default back behaviour, reapplied by every setContentView call.
     */
    public void initHeadBackButton() {
        setHeadBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * A null listener leaves the button visible but doing nothing on click.
     */
    public void setHeadBackListener(final View.OnClickListener listener) {
        headBackButton.setVisibility(View.VISIBLE);
        headBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * true adds v as the last header child; false inserts it at index 0, so it is drawn beneath
     * the existing header children.
     */
    public void addHeadView(View v, RelativeLayout.LayoutParams params, boolean append) {
        if (append) {
            headContainer.addView(v, params);
        } else {
            headContainer.addView(v, 0, params);
        }
    }

    /**
     * Same as addHeadView with append set to true.
     */
    public void addHeadViewLast(View v, RelativeLayout.LayoutParams params) {
        addHeadView(v, params, true);
    }

    public void removeHeadView(View v) {
        headContainer.removeView(v);
    }
}

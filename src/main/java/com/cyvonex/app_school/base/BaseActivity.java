/*
 * Base activity that ties itself to ActivityStack for its whole life: it registers its login-state
 * listener in onCreate, marks itself top on resume and clears that on pause, and in onDestroy
 * dismisses tracked dialogs, unsubscribes tracked Rx subscriptions and unregisters. A token error
 * is delegated to ActivityStack.handleTokenError, and a network-state change finishes the
 * activity. Subclasses opt out of the fullscreen window flag by overriding shouldFullScreen.
 */
package com.cyvonex.app_school.base;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.framework.SplashActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class BaseActivity extends AppCompatActivity implements ActivityStack.TokenListener {
    private CompositeSubscription subscriptions;
    /**
     * Weak references, so tracking a dialog does not keep it reachable; any still alive are
     * dismissed in onDestroy.
     */
    List<WeakReference<Dialog>> dialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and before any subclass calls setContentView.
        if (shouldFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        ActivityStack.registerTokenListener(this, this);

        // When SplashActivity has not run, routes to "/app/splash" and finishes; the activity
        // stays registered until its onDestroy unregisters it.
        if(!SplashActivity.launched){//启动方式不对，跳转启动页
            RouterManager.getInstance().buildPostcard("/app/splash").navigation();
            finish();
        }
        // Fills @Autowired fields from the intent; this runs even on the splash-redirect path
        // above.
        ARouter.getInstance().inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.setTopActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityStack.clearTopActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialogs != null) {
            // Dialogs already collected return null and are skipped.
            for (WeakReference<Dialog> window : dialogs) {
                if (window.get() != null) {
                    window.get().dismiss();
                }
            }
        }
        if(subscriptions != null){
            subscriptions.unsubscribe();
        }
        ActivityStack.unregisterTokenListener(this, this);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();// 创建一个新的配置
        configuration.setToDefaults(); //设置默认
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void onTokenValid() {
    }

    @Override
    public void onTokenError() {
        ActivityStack.handleTokenError(this);
    }

    @Override
    public void onNetworkStateChanged(boolean available) {
        ActivityStack.finishActivity(this, available);
    }

    public void addDialog(Dialog dialog) {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        dialogs.add(new WeakReference<Dialog>(dialog));
    }

    /**
     * The composite is created on first call even when the subscription is null; null
     * subscriptions are not added.
     */
    public void addSubscription(Subscription subscription) {
        if(subscriptions == null){
            subscriptions = new CompositeSubscription();
        }
        if (subscription != null) {
            subscriptions.add(subscription);
        }
    }

    protected boolean shouldFullScreen() {
        return true;
    }
}

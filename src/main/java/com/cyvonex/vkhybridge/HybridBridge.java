/*
 * Entry point for the hybrid WebView bridge. init stores the application context, records the app
 * version in HybridConfig, initializes the BridgeRouter singleton and adds a UrlOverrideHandler as
 * an interceptor. It must run before setUserAgent is called with an empty value. shouldOverrideUrl
 * offers each URL to the interceptors in the order they were added, and the static register,
 * unregister and addAllowedHost calls pass straight to BridgeRouter.
 */
package com.cyvonex.vkhybridge;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cyvonex.vkhybridge.bridge.BridgeHandler;
import com.cyvonex.vkhybridge.bridge.BridgeRouter;
import com.cyvonex.vkhybridge.callback.UrlOverrideHandler;
import com.cyvonex.vkhybridge.callback.UrlOverrideListener;
import com.cyvonex.vkhybridge.util.DeviceInfo;

import java.util.ArrayList;

public class HybridBridge {

    private static HybridBridge instance;
    private static Context appContext;
    private ArrayList<UrlOverrideListener> interceptors;

    private HybridBridge() {
    }

    public static HybridBridge getInstance() {
        if (instance == null) {
            synchronized (HybridBridge.class) {
                if (instance == null) {
                    instance = new HybridBridge();
                }
            }
        }
        return instance;
    }

    public static void init(Context context) {
        // Storing the application context rather than the caller's keeps an Activity from being
        // held by this static field.
        appContext = context.getApplicationContext();
        HybridConfig.deviceInfo = DeviceInfo.getAppVersionName(appContext);
        BridgeRouter.getInstance().init(context);

        // Each call to init adds a new UrlOverrideHandler instance, which the reference check in
        // addInterceptor does not treat as a repeat.
        getInstance().addInterceptor(new UrlOverrideHandler());
    }

    public static void setUserAgent(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) {
            // An empty or null agent falls back to the app name, which needs appContext set by
            // init.
            HybridConfig.userAgent = DeviceInfo.getAppName(appContext);
        } else {
            HybridConfig.userAgent = userAgent;
        }
    }

    public static void addAllowedHost(String hostname) {
        BridgeRouter.getInstance().addAllowedHost(hostname);
    }

    public boolean shouldOverrideUrl(WebView view, String url) {
        boolean overrided = false;
        // The first interceptor that returns true ends the loop; with no interceptors the result
        // is false.
        if (interceptors != null && interceptors.size() != 0) {
            for (UrlOverrideListener listener : interceptors) {
                if (listener.shouldOverrideUrl(view, url)) {
                    overrided = true;
                    break;
                }
            }
        }

        return overrided;
    }

    public void addInterceptor(UrlOverrideListener listener) {
        if (listener != null) {
            if (interceptors == null) {
                interceptors = new ArrayList<>();
            }

            boolean exist = false;
            for (UrlOverrideListener callback : interceptors) {
                // Repeats are detected by reference, not equals, so two equal but distinct
                // listeners are both kept.
                if (listener == callback) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                interceptors.add(listener);
            }
        }
    }

    public static void registerHandler(BridgeHandler handler) {
        BridgeRouter.getInstance().register(handler);
    }

    public static void unregisterHandler(BridgeHandler handler) {
        BridgeRouter.getInstance().unregister(handler);
    }
}

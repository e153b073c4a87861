/*
 * Routes vkappbridge URLs loaded in a WebView to registered BridgeHandlers. shouldOverrideUrl
 * takes the URL's host plus path as the method name, its fragment as the response ID and its query
 * as string parameters. It checks the page's host against the allow list, applies any rewrite, and
 * calls the first matching handler with a BridgeResponder. init must run first: it sets the
 * application context and a main-looper Handler and registers the built-in app/env, toast/show and
 * app/available handlers. Handlers are kept in a list in registration order.
 */
package com.cyvonex.vkhybridge.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cyvonex.vkhybridge.HybridConfig;
import com.cyvonex.vkhybridge.ToastShower;
import com.cyvonex.vkhybridge.util.DeviceInfo;
import com.cyvonex.vkhybridge.util.ToastHelper;

public class BridgeRouter {

    private static BridgeRouter instance;
    private Context context;
    /**
     * Only URLs with exactly this scheme are claimed, and TextUtils.equals compares it
     * case-sensitively.
     */
    private String scheme = "vkappbridge";
    private List<BridgeHandler> handlers;
    /**
     * Hosts of pages allowed to call the bridge; while this list is null or empty, every bridge
     * call is answered with forbidden.
     */
    private List<String> allowedHosts;
    /**
     * Maps a "host/path" method key to a replacement URL; while it is null or empty, URLs pass
     * through unchanged.
     */
    private Map<String, String> urlRewrites;
    private List<String> methodNames;
    private Handler mainHandler;
    private ToastShower toastHandler;

    private BridgeRouter() {
    }

    public static BridgeRouter getInstance() {
        if (instance == null) {
            synchronized (BridgeRouter.class) {
                if (instance == null) {
                    instance = new BridgeRouter();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        mainHandler = new Handler(this.context.getMainLooper());

        registerAppEnvHandler();

        registerToastHandler();

        registerAvailableMethodsHandler();
    }

    public void addAllowedHost(String hostname) {
        if (!TextUtils.isEmpty(hostname)) {
            if (allowedHosts == null) {
                allowedHosts = new ArrayList<>();
            }

            // A host already present is not added again, and matching later is exact string
            // equality with the page's host.
            if (!allowedHosts.contains(hostname)) {
                allowedHosts.add(hostname);
            }
        }
    }

    public List<String> getMethodNames() {
        return methodNames;
    }

    public void register(BridgeHandler handler) {
        if (handler != null) {
            // A name is valid only when splitting on "/" gives exactly two parts, as in
            // "toast/show"; "toast" or "a/b/c" throws here.
            if (!isValidMethodName(handler.getMethodName())) {
                throw new RuntimeException("the method name: " + handler.getMethodName() + " is invalid.");
            }

            if (handlers == null) {
                handlers = new ArrayList<>();
            }

            // Nothing is deduplicated, so registering a name twice keeps both, and the earlier one
            // wins in shouldOverrideUrl.
            handlers.add(handler);
        }
    }

    public void unregister(BridgeHandler handler) {
        if (handler != null) {
            if (handlers != null) {
                // List.remove uses equals, which BridgeHandler does not override, so only that
                // exact instance is removed.
                handlers.remove(handler);
            }
        }
    }

    public boolean shouldOverrideUrl(WebView view, String url) {
        boolean overrided;
        // Returning false leaves URLs that are not bridge calls to the WebView's normal loading.
        if (TextUtils.isEmpty(url)) {
            overrided = false;
            return overrided;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            overrided = false;
            return overrided;
        }

        if (!TextUtils.equals(scheme, uri.getScheme())) {
            overrided = false;
            return overrided;
        }

        String method = uri.getHost() + uri.getPath();
        String responseId = uri.getFragment();
        BridgeResponder responder = new BridgeResponder(responseId, view);

        // The allow check runs before any rewrite, so a call from a page that is not allowed gets
        // a 403 reply and the URL is still claimed.
        if (!isHostAllowed(view)) {
            responder.forbidden();
            overrided = true;
            return overrided;
        }

        boolean matched;
        Uri redirectUri = rewriteUri(uri);
        String url2 = redirectUri.getHost() + redirectUri.getPath();
        // When a rewrite changes the method, the rewritten URL is processed from the start by a
        // recursive call, which repeats the scheme and host checks.
        if (!TextUtils.equals(url2, method)) {
            overrided = shouldOverrideUrl(view, redirectUri.toString());
            return overrided;
        }

        if (redirectUri == null) {
            overrided = false;
            return overrided;
        }
        if (!TextUtils.equals(scheme, redirectUri.getScheme())) {
            overrided = false;
            return overrided;
        }

        JSONObject params = new JSONObject();
        // Every query value is stored as a string, so duration becomes "2000"; for a repeated key,
        // getQueryParameter returns only the first value.
        Set<String> keys = uri.getQueryParameterNames();
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
                String value = uri.getQueryParameter(key);
                try {
                    params.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.handlers == null || this.handlers.size() == 0) {
            responder.notFound();
        } else {
            matched = false;
            // Handlers are tried in registration order. One with no view serves every WebView, and
            // one with a view serves only that same instance.
            for (BridgeHandler handler : handlers) {
                if (TextUtils.equals(handler.getMethodName(), method)) {
                    View handlerView = handler.getView();
                    if (handlerView == null || handlerView == view) {
                        handler.handle(params, responder);
                        matched = true;
                        break;
                    }
                }
            }

            if (!matched) {
                responder.notFound();
            }
        }
        // Any bridge-scheme URL from an allowed page is claimed here, whether it got a success
        // reply or a 404.
        overrided = true;

        return overrided;
    }

    private boolean isHostAllowed(WebView view) {
        boolean allowed;
        // Only the host of the page currently shown in the WebView is compared; its scheme, port
        // and path play no part.
        String urlInWebView = view.getUrl();
        if (allowedHosts != null && allowedHosts.size() != 0) {
            Uri uri = Uri.parse(urlInWebView);
            if (uri != null) {
                allowed = false;
                for (String host : allowedHosts) {
                    String hostInWebView = uri.getHost();
                    if (TextUtils.equals(hostInWebView, host)) {
                        allowed = true;
                        break;
                    }
                }
                return allowed;
            }
        }

        // Reached when no hosts were added, so a page is never allowed by default.
        allowed = false;

        return allowed;
    }

    private Uri rewriteUri(Uri uri) {
        String key = uri.getHost() + uri.getPath();
        String url = null;
        if (urlRewrites != null && urlRewrites.size() != 0) {
            url = urlRewrites.get(key);
        }
        Uri redirectUri;
        if (url != null) {
            redirectUri = Uri.parse(url);
        } else {
            redirectUri = uri;
        }

        return redirectUri;
    }

    private Map<String, List<String>> collectAvailableMethods() {
        Map<String, List<String>> methodsMap = new HashMap<String, List<String>>();

        if (handlers != null && handlers.size() != 0) {
            for (BridgeHandler handler : handlers) {
                // isValidMethodName ensures two parts at registration, so paths[1] exists. For
                // example, app/env, app/available and toast/show give {app: [env, available],
                // toast: [show]}.
                String[] paths = handler.getMethodName().split("/");
                String module = paths[0];
                String method = paths[1];
                List<String> methods = methodsMap.get(module);
                if (methods == null) {
                    methods = new ArrayList<String>();
                }
                // A module and name pair registered twice is listed only once.
                if (!methods.contains(method)) {
                    methods.add(method);
                }
                methodsMap.put(module, methods);
            }
        }

        return methodsMap;
    }

    private boolean isValidMethodName(String methodName) {
        boolean valid;
        if (!TextUtils.isEmpty(methodName)) {
            String[] methods = methodName.split("/");
            valid = methods.length == 2;
        } else {
            valid = false;
        }
        return valid;
    }

    private void registerAppEnvHandler() {
        register(new BridgeHandler("app/env") {
            @Override
            public void handle(JSONObject params, BridgeResponder responder) {
                // Replies with DeviceInfo.getDeviceParams for the application context, and the
                // call's params are ignored.
                JSONObject data = DeviceInfo.getDeviceParams(context);
                if (HybridConfig.debugEnabled) {
                    Log.d("hybridge", "the app env is: " + data.toString());
                }
                responder.success(data);
            }
        });
    }

    private void registerAvailableMethodsHandler() {
        register(new BridgeHandler("app/available") {
            @Override
            public void handle(JSONObject params, BridgeResponder responder) {
                // The map is built at call time, so it reflects the handlers registered at that
                // moment, including ones added after init.
                Map<String, List<String>> methodsMap = collectAvailableMethods();
                JSONObject data = new JSONObject();

                // HashMap iteration order is unspecified, so the order of modules in the reply may
                // vary.
                for (Map.Entry<String, List<String>> entry : methodsMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> methods = entry.getValue();
                    JSONArray value = new JSONArray();
                    for (String method : methods) {
                        value.put(method);
                    }
                    try {
                        data.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (HybridConfig.debugEnabled) {
                    Log.d("hybridge", "the app available methods are: \n" + data);
                }

                responder.success(data);
            }
        });
    }

    private void registerToastHandler() {
        register(new BridgeHandler("toast/show") {
            @Override
            public void handle(JSONObject params, BridgeResponder responder) {
                String text = null;
                long duration = -1;
                try {
                    // getLong also accepts the numeric string taken from the query. If "text" is
                    // missing, the exception skips reading duration, which stays -1.
                    text = params.getString("text");
                    duration = params.getLong("duration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Text "hi" with duration "2000" shows a toast and replies with an empty object; a
                // missing text, or a duration of "0" or "abc", gives a 400 reply.
                boolean enabled = !TextUtils.isEmpty(text) && duration > 0;
                if (enabled) {
                    // A ToastShower in toastHandler, when non-null, is used in place of the
                    // default ToastHelper.
                    if (toastHandler != null) {
                        toastHandler.show(text, duration);
                    } else {
                        ToastHelper.getInstance(context).showToast(text, duration);
                    }
                    responder.success(new JSONObject());
                } else {
                    responder.badParams();
                }
            }
        });
    }

}

/*
 * Registers and unregisters this device's push token with the server, keeping one state entry per
 * access token and device id. bindDevice skips the request when the same token is already
 * confirmed for that key (unless force is set) or a bind is in flight, and records the token on
 * success. unbindDevice clears the recorded token first, then sends its request unless one is in
 * flight, and calls Callback on every result. All state lives in three maps on a lazily created
 * singleton.
 */
package com.cyvonex.app_school.push.support;

import android.content.Context;
import android.text.TextUtils;

import com.cyvonex.app_school.bean.BindDeviceBean;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.UnbindDeviceBean;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.ad.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class DeviceBindManager {

    private DeviceBindManager() {

    }

    private static DeviceBindManager instance;

    public static DeviceBindManager getInstance() {
        if (instance == null) {
            synchronized (DeviceBindManager.class) {
                if (instance == null) {
                    instance = new DeviceBindManager();
                }
            }
        }

        return instance;
    }

    /**
     * Last client token the server confirmed for each key; the empty string written by
     * unbindDevice makes the next bind send even without force.
     */
    private Map<String, String> boundTokens = new HashMap<>();
    /**
     * True while a request for the key awaits its result; every subscriber callback resets it to
     * false.
     */
    private Map<String, Boolean> bindInProgress = new HashMap<>();
    private Map<String, Boolean> unbindInProgress = new HashMap<>();

    // One entry per login session and device
    private static String makeKey(String token, String deviceId) {
        // For example, token abc and device d1 give abc_d1; a new login token gives a new key, so
        // earlier bind state no longer applies.
        return token + "_" + deviceId;
    }

    public void bindDevice(Context context, final String clientToken, String deviceId, boolean force) {
        String token = LoginManager.getInstance(context).getAccessToken();

        // All three values are required; if any is empty the call does nothing.
        if (TextUtils.isEmpty(token)
                || TextUtils.isEmpty(clientToken)
                || TextUtils.isEmpty(deviceId)) {
            return;
        }

        final String key = makeKey(token, deviceId);
        String boundToken = boundTokens.get(key);

        // With force false, an identical confirmed token means the server already has it.
        if (!force && TextUtils.equals(clientToken, boundToken)) {
            return;
        }

        Boolean inProgress = bindInProgress.get(key);
        if (inProgress != null && inProgress == true) return;

        String userId = LoginManager.getInstance(context).getUserId();
        BindDeviceBean bean = new BindDeviceBean();
        bean.setUser_id(userId);
        bean.setPlatform("android");
        bean.setDevice_id(deviceId);
        bean.setPush_token(clientToken);
        bean.setApp_version(DeviceInfo.peekInstance().getVersionName());

        // Set before subscribing, so a second call arriving before the response is rejected by the
        // check above.
        bindInProgress.put(key, true);

        ApiClient.getClient(true).create(MainApi.class)
                .bindDevice(bean)
                .subscribe(new ApiSubscriber<Void>(true) {
                    @Override
                    public boolean onApiError(int code, ErrorMessage msg) {
                        bindInProgress.put(key, false);
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        bindInProgress.put(key, false);
                        return true;
                    }

                    @Override
                    public void onSuccess(Void unused) {
                        bindInProgress.put(key, false);
                        // Only success records the token, so after a failed bind the next call
                        // sends the request again.
                        boundTokens.put(key, clientToken);
                    }
                });
    }

    /**
     * Returns false without calling the callback when inputs are empty or an unbind for the key is
     * in flight; true means a request was sent and the callback will run once it finishes.
     */
    public boolean unbindDevice(Context context, String deviceId, final Callback callback) {
        String token = LoginManager.getInstance(context).getAccessToken();
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceId)) {
            return false;
        }

        final String key = makeKey(token, deviceId);
        // Cleared even when the request is then skipped as in flight, so the next bindDevice for
        // this key always sends.
        boundTokens.put(key, "");

        Boolean inProgress = unbindInProgress.get(key);
        if (inProgress != null && inProgress == true) return false;

        String userId = LoginManager.getInstance(context).getUserId();
        UnbindDeviceBean bean = new UnbindDeviceBean();
        bean.setUser_id(userId);
        bean.setDevice_id(deviceId);

        unbindInProgress.put(key, true);

        ApiClient.getClient(true).create(MainApi.class)
                .unbindDevice(bean)
                .subscribe(new ApiSubscriber<Void>(true) {
                    @Override
                    public boolean onApiError(int code, ErrorMessage msg) {
                        unbindInProgress.put(key, false);
                        if (callback != null) callback.onComplete();
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        unbindInProgress.put(key, false);
                        if (callback != null) callback.onComplete();
                        return true;
                    }

                    @Override
                    public void onSuccess(Void unused) {
                        unbindInProgress.put(key, false);
                        if (callback != null) callback.onComplete();
                    }
                });

        return true;
    }

    /**
     * Runs after the unbind request succeeds or fails, never when unbindDevice returned false.
     */
    public interface Callback {
        void onComplete();
    }
}

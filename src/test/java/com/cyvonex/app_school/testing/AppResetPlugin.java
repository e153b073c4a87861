package com.cyvonex.app_school.testing;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps one class loader for all tests of an SDK, so the app's process-wide state would
 * leak from test to test (singletons holding the last test's Application and preferences). Before
 * each test's Application is created, this puts that state back to how a fresh process starts.
 */
public class AppResetPlugin implements TestEnvironmentLifecyclePlugin {

    private static final String[][] STATICS = {
            {"com.cyvonex.app_school.cookies.LoginManager", "instance"},
            {"com.cyvonex.app_school.preferences.AppPreferences", "instance"},
            {"com.cyvonex.app_school.preferences.ParentPreferences", "instance"},
            {"com.cyvonex.app_school.cookies.CookieHelper", "instance"},
            {"com.cyvonex.app_school.ad.DeviceInfo", "instance"},
            {"com.cyvonex.app_school.push.support.DeviceBindManager", "instance"},
            {"com.cyvonex.vkhybridge.HybridBridge", "instance"},
            {"com.cyvonex.vkhybridge.bridge.BridgeRouter", "instance"},
            {"com.cyvonex.vkhybridge.util.ToastHelper", "instance"},
            {"com.cyvonex.app_school.ad.ToastUtil", "toast"},
            {"com.cyvonex.app_school.ad.ToastUtil", "textView"},
            {"com.cyvonex.app_school.framework.SplashActivity", "launched"},
            {"com.cyvonex.app_school.framework.mainmvp.view.MainActivity", "isAlive"},
            {"com.cyvonex.app_school.base.ActivityStack", "topActivity"},
            {"com.cyvonex.app_school.base.ActivityStack", "tokenErrorShowing"},
            {"com.cyvonex.app_school.base.ActivityStack", "activityStack"},
            {"com.cyvonex.app_school.base.ActivityStack", "tokenListeners"},
            {"com.cyvonex.android.router.CallbackStack", "stacks"},
            {"com.cyvonex.app_school.share.ShareUtils", "shareDialog"},
            {"com.cyvonex.app_school.share.ShareUtils", "sharePlatform"},
            {"com.cyvonex.app_school.share.ShareUtils", "shareListener"},
            {"com.cyvonex.app_school.analytics.PageViewTracker", "pageStartTimes"},
            {"com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity", "currentSession"},
            {"com.cyvonex.app_school.speech.AcEngine", "instance"},
            {"com.cyvonex.app_school.speech.AcEngine", "configured"},
            {"com.lanvatia.core.CoreService", "instance"},
            {"com.cyvonex.app_school.upload.UploadHelper", "instance"},
            {"com.cyvonex.app_school.framework.avatar.AvatarHelper", "instance"},
    };

    @Override
    public void onSetupApplicationState() {
        Device.endProcess();
        if (android.os.Looper.getMainLooper() == null) {
            // the first test of a new class loader: no state kept yet, and classes that make a
            // main-thread Handler when they load (AcEngine) can't load before the main looper exists
            return;
        }
        for (String[] entry : STATICS) {
            try {
                Class<?> type = Class.forName(entry[0]);
                Field field = type.getDeclaredField(entry[1]);
                field.setAccessible(true);
                Object target = null;
                if (entry[0].endsWith("CallbackStack")) {
                    target = type.getMethod("getInstance").invoke(null);
                }
                Object value = field.get(target);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else {
                    field.set(target, field.getType() == boolean.class ? Boolean.FALSE : null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(entry[0] + "." + entry[1], e);
            }
        }
    }
}

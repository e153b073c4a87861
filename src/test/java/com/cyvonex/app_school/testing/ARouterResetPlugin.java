package com.cyvonex.app_school.testing;

import com.alibaba.android.arouter.exception.InitException;
import com.alibaba.android.arouter.launcher.ARouter;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * ARouter keeps its state in static fields, and Robolectric reuses one class loader (sandbox) for all tests
 * of one SDK: after the first test, App.onCreate's ARouter.init(app) would be a no-op and ARouter would keep
 * the first test's Application (navigation() without a context then starts activities on a dead Application).
 * Robolectric calls this plugin before it creates each test's Application. ARouter's public destroy() resets
 * it so that App.onCreate initialises it afresh; only in debug mode does destroy() also empty ARouter's
 * registry (without that, re-registering an interceptor fails: "More than one interceptors use same
 * priority"), so tests run ARouter in debug mode (as a debug build of the app would).
 * Registered in src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class ARouterResetPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ARouter.openDebug();
        try {
            ARouter.getInstance().destroy();
        } catch (InitException notInitialisedYet) {
            // first test in this sandbox
        }
    }
}

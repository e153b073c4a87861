/*
 * Application entry point that runs the app's one-time start-up in a fixed order. It installs
 * MultiDex, records a static instance and start time, sets up the router and turns off several
 * debug flags, then lets an optional properties file override the API and web hosts. After that it
 * prepares device info, cookies, third-party SDKs, analytics and two push clients, reports login
 * and launch events, and finally initializes the HTTP client and the hybrid web bridge, whose
 * allowed host comes from the possibly overridden student URL.
 */
package com.cyvonex.app_school.base;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.igexin.sdk.PushManager;
import com.cyvonex.sensors.SensorsDataUtils;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.config.AppConfig;
import com.cyvonex.app_school.audio.DebugConfig;
import com.cyvonex.app_school.speech.EngineConfig;
import com.cyvonex.app_school.upload.LogConfig;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.push.PushIntentService;
import com.cyvonex.app_school.router.degrade.DegradeStrategy;
import com.cyvonex.app_school.thirdparty.ThirdPartyInit;
import com.cyvonex.app_school.cookies.CookieHelper;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.config.ConfigLoader;
import com.cyvonex.config.Logger;
import com.cyvonex.player.PlayerLog;
import com.cyvonex.vkhybridge.HybridBridge;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {
    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    private static BaseApplication instance;
    /**
     * The thread that ran onCreate, the main thread.
     */
    private static Thread mainThread;

    /**
     * Wall-clock milliseconds taken at the start of onCreate.
     */
    public static long startTime = 0;
    public static long resumeTime = 0;

    public static BaseApplication getInstance() {
        return instance;
    }

    //使Application支持MultiDex
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // during the start-up below.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        instance = this;
        mainThread = Thread.currentThread();
        startTime = System.currentTimeMillis();
        super.onCreate();
        RouterManager.setDebugMode(false); // 如果是在debug模式下，请在初始化之前调用。
        // Router and its DegradeStrategy are in place before any later code navigates.
        RouterManager.init(this, "vkschool");
        RouterManager.getInstance().setDegradeCallback(new DegradeStrategy());
        Logger.setEnabled(false);
        EngineConfig.debugEnabled = false;
        LogConfig.enabled = false;
        DebugConfig.debug = false;
        PlayerLog.enabled = false;

        // Runs before the HybridBridge host is taken from AppConfig.studentUrl at the end of
        // onCreate, so an overridden web host is what gets allowed.
        loadProperties();

        // Created early because reportAppLaunch later reads it through DeviceInfo.peekInstance.
        DeviceInfo.getInstance(this);

        // 标记：是否显示更新对话框
        SpHelper.putBoolean2(ParentPreferences.getInstance(this).showUpgrade, false);
        //初始化cookie
        CookieHelper.getInstance(this).writeCookies();

        //集成第三方
        ThirdPartyInit.init(this, "YOUR_APP_KEY", 0);
        // 初始化统计方式
        initStatistics();
        // 推送初始化
        PushManager.getInstance().initialize(this,null);
        // 注册推送消息处理服务
        PushManager.getInstance().registerPushIntentService(this, PushIntentService.class);

        // 上报用户登录信息
        reportUserInfo();
        //上报app启动情况
        reportAppLaunch();

        // 新推送
        com.cyvonex.push.PushManager2.getInstance().init(this,false,new com.cyvonex.app_school.push.jpush.PushCallback());
        //初始化请求框架
        ApiClient.init(this);

        // Initialized before its allowed host and user agent are set.
        HybridBridge.init(this);

        // Only the host part of studentUrl is allowed; a URL without an authority yields a null
        // host from Uri.getHost.
        HybridBridge.addAllowedHost(Uri.parse(AppConfig.studentUrl).getHost());
        HybridBridge.setUserAgent(DeviceInfo.appType);
    }


    // 上报用户基本信息
    private void reportUserInfo() {
        // The user id is registered only when a non-empty access token is stored.
        String token = LoginManager.getInstance(this).getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            JSONObject prop = new JSONObject();
            // If put throws, the object without the id is still registered.
            try {
                prop.put("app_kid_id", LoginManager.getInstance(this).getUserId());
            } catch (JSONException e) {
            }
            SensorsDataUtils.registerSuperProperties(this, prop);
        }
    }

    // 上报应用启动情况
    private void reportAppLaunch() {
        // On the first launch two app_launch events go out, launch_id "school_app_launch_first"
        // then "school_app_launch"; later launches send only the second. The flag is cleared
        // before the first event is tracked.
        boolean isFirst = SpHelper.getBoolean(AppPreferences.getInstance(this).isAppFirstLaunch);
        // A null or empty channel leaves channel_id out of both events.
        String channelOfChild = DeviceInfo.peekInstance().getChannel();
        if (isFirst) {
            JSONObject prop = new JSONObject();
            SpHelper.putBoolean2(AppPreferences.getInstance(this).isAppFirstLaunch, false);
            try {
                prop.put("launch_id", "school_app_launch_first");
                if (!TextUtils.isEmpty(channelOfChild)) {
                    prop.put("channel_id", channelOfChild);
                }
            } catch (JSONException e) {
            }
            SensorsDataUtils.trackEvent(this, "app_launch", prop);
        }
        JSONObject prop = new JSONObject();
        try {
            prop.put("launch_id", "school_app_launch");
            if (!TextUtils.isEmpty(channelOfChild)) {
                prop.put("channel_id", channelOfChild);
            }
        } catch (JSONException e) {
        }
        SensorsDataUtils.trackEvent(this, "app_launch", prop);
    }

    /**
     * Any exception or a null result leaves AppConfig unchanged. Each host is trimmed and applied
     * only when non-empty, and the toast appears whenever properties load, even if neither key is
     * present.
     */
    private void loadProperties() {
        Properties properties = null;
        try {
            properties = ConfigLoader.loadWithFallback(this, false);
        } catch (Exception e) {
        }
        if (properties == null) {
            return;
        }
        String apiHost = properties.getProperty("host", null);
        String webHost = properties.getProperty("webhost", null);
        if (!TextUtils.isEmpty(apiHost)) {
            Logger.debug("BaseApplication", "Properties host: " + apiHost.trim());
            AppConfig.campusApiUrl = apiHost.trim();
        }
        if (!TextUtils.isEmpty(webHost)) {
            AppConfig.studentUrl = webHost.trim();
        }
        ToastUtil.show(this, "使用配置文件信息");
    }

    /**
     * The analytics server URL is AppConfig.sensorsUrl with "project=default" appended directly,
     * with no separator added, and SDK debug mode is then turned off.
     */
    private void initStatistics() {
        //神策
        SensorsDataAPI.startWithConfigOptions(this,
                new SAConfigOptions(AppConfig.sensorsUrl + "project=default"));
        SensorsDataAPI.sharedInstance().setDebugMode(SensorsDataAPI.DebugMode.DEBUG_OFF);
    }
}

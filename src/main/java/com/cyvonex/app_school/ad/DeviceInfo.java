/*
 * Gathers app, device and OS attributes and serializes them as a URL query string or as a JSON
 * object, both using the same short keys. One process-wide instance is created through getInstance
 * and keeps only the application context. Each public reader calls initFields first, so the
 * lookups run on first use and are cached from then on. Network type and quality are never cached:
 * they are read fresh on each serialization, the quality from an integer in shared preferences.
 */
package com.cyvonex.app_school.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.config.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Created lazily by getInstance; peekInstance can return it while it is still null.
     */
    private static DeviceInfo instance;
    /**
     * Public and mutable; it is copied into appCode only at the first initFields, so later changes
     * do not reach the cached value.
     */
    public static String appType = "school";

    private Context context;
    /**
     * Set as the last step of initFields, so the lookups run once per instance.
     */
    private boolean initialized = false;

    private String androidId, packageName, appCode, channel, versionName, versionCode,
            osType, osVersion, osSdkVersion,  model, manufacturer, screenSize, density;

    /**
     * Never creates the instance; returns null until getInstance has succeeded.
     */
    public static synchronized DeviceInfo peekInstance() {
        return instance;
    }

    /**
     * Only a non-null context can create the instance; a null context before creation yields null,
     * and after creation the argument is ignored.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null && context != null)
            instance = new DeviceInfo(context);
        return instance;
    }

    /**
     * The application context keeps the long-lived singleton from holding on to an Activity.
     */
    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Fills every cached field from the package manager, Build and display metrics; it is called
     * by each reader that needs them.
     */
    private void initFields() {
        if (initialized)
            return;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        packageName = context.getPackageName();
        appCode = appType;
        channel = readChannelFromManifest(context, packageName);
        versionName = readVersionName(context);
        versionCode = readVersionCode(context);
        osType = "a";
        osVersion = Build.VERSION.RELEASE;
        osSdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        model = Build.MODEL;
        manufacturer = Build.MANUFACTURER;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Height comes before width, so a portrait 1080x1920 screen gives "1920_1080".
        screenSize = metrics.heightPixels + "_" + metrics.widthPixels;
        density = String.valueOf(metrics.density);
        initialized = true;
    }

    /**
     * Appends the parameters in a fixed order and URL-encodes each value, giving a result such as
     * "uid=...&app=school&tn=...&...&dbg=0"; net and qlt are computed on every call.
     */
    public String toQueryString() {
        initFields();
        StringBuilder queryString = new StringBuilder();
        queryString.append("uid=").append(urlEncode(androidId));
        queryString.append("&").append("app=").append(urlEncode(appCode));
        queryString.append("&").append("tn=").append(urlEncode(channel));
        queryString.append("&").append("vn=").append(urlEncode(versionName));
        queryString.append("&").append("vc=").append(urlEncode(versionCode));
        queryString.append("&").append("os=").append(urlEncode(osType));
        queryString.append("&").append("ovn=").append(urlEncode(osVersion));
        queryString.append("&").append("ovc=").append(urlEncode(osSdkVersion));
        queryString.append("&").append("mod=").append(urlEncode(model));
        queryString.append("&").append("man=").append(urlEncode(manufacturer));
        queryString.append("&").append("dis=").append(urlEncode(screenSize));
        queryString.append("&").append("den=").append(urlEncode(density));
        queryString.append("&").append("net=").append(urlEncode(getNetworkType()));
        queryString.append("&").append("qlt=").append(urlEncode(getQuality()));
        // dbg is fixed at "0" and appears only in the query string, not in the JSON.
        queryString.append("&").append("dbg=").append(urlEncode("0"));
        return queryString.toString();
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the catch is effectively unreachable;
     * if it ran, the value would become "".
     */
    private String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return "";
    }

    /**
     * Encodes the whole JSON text so it can travel as one parameter value, for example "{" becomes
     * "%7B" and a quote becomes "%22".
     */
    public String toEncodedJson() {
        return urlEncode(toJson());
    }

    /**
     * Uses the same keys as toQueryString but omits dbg; org.json removes a key whose value is
     * null, so a missing channel drops "tn". Returns "" if a put throws.
     */
    public String toJson() {
        initFields();
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", androidId);
            obj.put("app", appCode);
            obj.put("tn", channel);
            obj.put("vn", versionName);
            obj.put("vc", versionCode);
            obj.put("os", osType);
            obj.put("ovn", osVersion);
            obj.put("ovc", osSdkVersion);
            obj.put("mod", model);
            obj.put("man", manufacturer);
            obj.put("dis", screenSize);
            obj.put("den", density);
            obj.put("net", getNetworkType());
            obj.put("qlt", getQuality());

            return obj.toString();
        } catch (JSONException e) {
        }
        return "";
    }

    private String getNetworkType() {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        // Gives "0" for Wi-Fi, the numeric network subtype as a string for any other connection,
        // and "" when no network is active.
        return network != null ? (network.getType() == ConnectivityManager.TYPE_WIFI ? "0" : String.valueOf(network.getSubtype())) : "";
    }

    private String readVersionName(Context context) {
        // "0.0" is returned only when the package lookup throws.
        String versionName = "0.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause("IdentityManager", "NameNotFoundException", e);
        }
        return versionName;
    }

    private String readVersionCode(Context context) {
        // "-1" is returned only when the package lookup throws; otherwise the integer versionCode
        // is turned into a string.
        String versionCode = "-1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause("IdentityManager", "NameNotFoundException", e);
        }
        return versionCode;
    }

    /**
     * Reads the "channel" meta-data entry from the manifest's application element; getString
     * yields null when that key is absent, while "" remains only when the lookup throws.
     */
    private String readChannelFromManifest(Context context, String packageName) {
        String channel = "";

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("channel");
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithCause("IdentityManager", "getChannelFromManifest: NameNotFoundException", e);
        }
        return channel;
    }


    /**
     * Each getter runs initFields first, so it is valid before any serialization.
     */
    public String getAndroidId() {
        initFields();
        return androidId;
    }

    public String getChannel() {
        initFields();
        return channel;
    }

    public String getVersionName() {
        initFields();
        return versionName;
    }

    /**
     * Reads the netQuality integer through SpHelper on every call and prefixes "" to make it a
     * string, so 3 becomes "3"; it goes through the BaseApplication instance rather than the
     * stored context.
     */
    public String getQuality() {
        return ""+ SpHelper.getInt(AppPreferences.getInstance(BaseApplication.getInstance()).netQuality);
    }
}

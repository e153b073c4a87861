/*
 * Static helpers read app metadata, OS build values, display metrics, the active network type and
 * a carrier name from Android system services. getDeviceParams combines these, through
 * getNetworkType and getOperatorName, into one JSON object with short keys, adding the user-agent
 * name held in HybridConfig. No state is kept between calls, so every call queries the system
 * again.
 */
package com.cyvonex.vkhybridge.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import com.cyvonex.vkhybridge.HybridConfig;

public class DeviceInfo {

    /**
     * Returns null when the app's own package cannot be looked up. The label is read as a string
     * resource id, or taken as declared when it is not a resource.
     */
    public static String getAppName(Context ctx) {
        String appName = null;
        try {
            int labelRes = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).applicationInfo.labelRes;
            appName = labelRes != 0 ? ctx.getResources().getString(labelRes)
                    : String.valueOf(ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * Returns the manifest versionName, or null when the package lookup fails or no versionName is
     * declared.
     */
    public static String getAppVersionName(Context ctx) {
        String versionName = null;
        try {
            PackageManager pmg = ctx.getPackageManager();
            PackageInfo pckgInfo = pmg.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pckgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static JSONObject getDeviceParams(Context context) {
        // Every system lookup below goes through the application context rather than the caller's
        // context.
        Context ctx = context.getApplicationContext();

        JSONObject jsonObject = new JSONObject();

        // 以android_id代表uid
        String uid = Settings.Secure.getString(ctx.getContentResolver(), "android_id");

        String packageName = ctx.getPackageName();
        PackageInfo info = null;
        try {
            info = ctx.getPackageManager().getPackageInfo(packageName, 0);
        }catch (Exception e){
        }
        // A missing versionName becomes an empty string, so "vn" always holds a string.
        String appVersionName = info.versionName == null ? "" : info.versionName;
        int appVersionCode = info.versionCode;

        String osVersionName = android.os.Build.VERSION.RELEASE;
        String osVersionCode = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String deviceModel = android.os.Build.MODEL;
        String deviceManufacturer = android.os.Build.MANUFACTURER;
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Height comes before width, joined by an underscore, e.g. a 1080x1920 portrait screen
        // gives "1920_1080".
        String deviceDisplay = dm.heightPixels + "_" + dm.widthPixels;
        // This is the density scale factor, not a dpi count, e.g. "2.0" on a 320 dpi screen.
        String displayDensityDPI = String.valueOf(dm.density);

        String netType = getNetworkType(ctx);

        // Same value as packageName; it is stored under "aid".
        String appId = ctx.getPackageName();

        String apn = getOperatorName(ctx);

        try {
            // Android's JSONObject.put removes the key when the value is null, so a null
            // android_id leaves "uid" out of the result.
            jsonObject.put("uid", uid);
            // Reads the static HybridConfig.userAgent at call time, so it must be set before this
            // runs to be reported.
            jsonObject.put("app", HybridConfig.userAgent);
            jsonObject.put("vn", appVersionName);
            // Stored as a JSON number, unlike the OS version code, which is stored as a string.
            jsonObject.put("vc", appVersionCode);
            // Fixed platform marker, identical on every call.
            jsonObject.put("os", "a");
            jsonObject.put("ovn", osVersionName);
            jsonObject.put("ovc", osVersionCode);
            jsonObject.put("mod", deviceModel);
            jsonObject.put("man", deviceManufacturer);
            jsonObject.put("dis", deviceDisplay);
            jsonObject.put("den", displayDensityDPI);
            jsonObject.put("net", netType);
            jsonObject.put("aid", appId);
            jsonObject.put("apn", apn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    // "0" for wifi, otherwise the network subtype; empty when there is no active network
    public static String getNetworkType(Context context){
        String netType = "";
        ConnectivityManager manager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both yield the empty string rather than null.
        if (manager == null) {
            return netType;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "0";
        }
        else {
            netType = String.valueOf(networkInfo.getSubtype());
        }
        return netType;
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = "";
        if (tm != null) {
            // CDMA phones skip the network operator name and go straight to the SIM-based lookups.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                name = tm.getNetworkOperatorName();
            }
            // The SIM operator name is only consulted when the SIM is ready and the earlier step
            // gave nothing.
            if (TextUtils.isEmpty(name) && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                name = tm.getSimOperatorName();
            }
            if (TextUtils.isEmpty(name)) {
                // fall back to the carrier code in the IMSI
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    String subscriberId = tm.getSubscriberId();
                    if (subscriberId != null) {
                        // Matching is by prefix of the subscriber id, e.g. an id starting "46002"
                        // gives the same name as "46000". An id matching none of the prefixes
                        // leaves the result empty.
                        if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                            name = "中国移动";
                        } else if (subscriberId.startsWith("46001")) {
                            name = "中国联通";
                        } else if (subscriberId.startsWith("46003")) {
                            name = "中国电信";
                        }
                    }
                }
            }
        }
        return name;
    }
}

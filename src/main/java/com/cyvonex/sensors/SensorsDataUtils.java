/*
 * Thin wrappers around the Sensors Data SDK. Any exception thrown is logged as an error and turned
 * into a false return, so callers get true only when the SDK call completed.
 */
package com.cyvonex.sensors;

import android.content.Context;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.cyvonex.config.Logger;

import org.json.JSONObject;

/**
 * 神策统计工具类
 */
public class SensorsDataUtils {
    /**
     * 提交统计事件 track
     */
    public static boolean trackEvent(Context context, String event, JSONObject properties) {
        try {
            SensorsDataAPI.sharedInstance(context).track(event, properties);
        } catch (Exception e) {
            // Null properties are logged here as an empty string, while registerSuperProperties
            // prints them as null.
            Logger.errorWithCause("SensorsDataUtils", "track error event="+event+", properties="+ (properties == null ? "" : properties.toString()), e);
            return false;
        }
        return true;
    }


    /**
     * 注册公共属性 registerProperties
     */
    public static boolean registerSuperProperties(Context context, JSONObject properties) {

        try {
            SensorsDataAPI.sharedInstance(context).registerSuperProperties(properties);
        } catch (Exception e) {
            Logger.errorWithCause("SensorsDataUtils", "register error properties="+properties, e);
            return false;
        }
        return true;
    }
}

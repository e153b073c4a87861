/*
 * Records page enter and exit events under "app_pageview", keeping each page's entry time in a
 * static map keyed by page name so trackExit can report how long the page stayed open.
 */
package com.cyvonex.app_school.analytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.sensors.SensorsDataUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewTracker {
    private static Map<String, Long> pageStartTimes = new HashMap<>();

    public static void trackEnter(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        // Entering the same page twice overwrites the earlier start time.
        pageStartTimes.put(pageName, SystemClock.uptimeMillis());
        JSONObject json = new JSONObject();
        try {
            json.put("$url", pageName + "_enter");
        } catch (JSONException ignored) {
        }
        SensorsDataUtils.trackEvent(BaseApplication.getInstance(), "app_pageview", json);
    }

    public static void trackExit(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        Long startTime = pageStartTimes.get(pageName);
        // An exit with no matching enter sends nothing; a second exit sends nothing either,
        // because the entry is removed below.
        if (startTime == null) {
            return;
        }
        pageStartTimes.remove(pageName);
        JSONObject json = new JSONObject();
        try {
            json.put("$url", pageName + "_exit");
            // Elapsed uptime in milliseconds: entered at 1000 and exited at 4500 gives 3500.
            json.put("call_end_time", SystemClock.uptimeMillis() - startTime);
        } catch (JSONException ignored) {
        }
        SensorsDataUtils.trackEvent(BaseApplication.getInstance(), "app_pageview", json);
    }
}

package app.tracker;

import android.content.Context;

import com.cyvonex.config.Logger;

/**
 * Records each HTTP request that LoggingInterceptor sees: one log line with its outcome.
 */
public class Tracker {

    public static void trackRequest(Context context, String appName, String method, String url, String protocol,
                                    long durationMs, int code, String body, String headers, String error) {
        Logger.debug(appName, method + " " + url + " " + protocol + " -> " + code + " in " + durationMs + " ms, "
                + (error != null ? error : body));
    }
}

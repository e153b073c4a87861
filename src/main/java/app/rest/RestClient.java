package app.rest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.rest.adapter.ObservableCallAdapterFactory;
import app.rest.adapter.ResponseWrapperCallAdapterFactory;
import app.rest.interceptor.HeaderInterceptor;
import app.rest.interceptor.LoggingInterceptor;
import app.rest.interceptor.PathInterceptor;
import app.rest.interceptor.QueryInterceptor;

import b.y;

import c.a.a.i;
import c.n;

import java.util.Map;

import rx.schedulers.Schedulers;

public class RestClient {

    @SuppressLint("StaticFieldLeak")
    private static LoggingInterceptor loggingInterceptor;
    private static PathInterceptor pathInterceptor;
    private static HeaderInterceptor headerInterceptor;
    private static QueryInterceptor queryInterceptor;
    /**
     * Set by init(); buildClient and setHeaders throw while it is false.
     */
    private static boolean initialized = false;
    public static n retrofit;

    /**
     * Both call adapter factories are registered, ObservableCallAdapterFactory first.
     */
    public static n createRetrofit(String baseUrl, y okClient) {
        return new n.a_2()
                .a(baseUrl)
                .a(okClient)
                .a(c.b.a.a_2.a())
                .a(new ObservableCallAdapterFactory())
                .a(new ResponseWrapperCallAdapterFactory())
                .a(i.a(Schedulers.io()))
                .a();
    }

    public static y buildClient(b.b_2 interceptor2) {
        if (!initialized) {
            throw new RuntimeException("Must invoke init() first");
        }
        // Path and header interceptors go in through a(), query and logging through b().
        y.a_2 builder = new y.a_2();
        builder.a(pathInterceptor);
        builder.a(headerInterceptor);
        builder.b(queryInterceptor);
        builder.b(loggingInterceptor);
        // Optional; null adds nothing, otherwise it is added after the path and header
        // interceptors.
        if (interceptor2 != null) {
            builder.a(interceptor2);
        }
        return builder.b();
    }

    // ==================================public API=====================================

    public static void setHeaders(Map<String, String> headers) {
        if (!initialized) {
            throw new RuntimeException("Must invoke init() first");
        }
        headerInterceptor.setHeaders(headers);
    }

    /**
     * Calling init again replaces every interceptor and retrofit, so headers set earlier are
     * dropped with the old HeaderInterceptor.
     */
    public static void init(Context context, String baseUrl, String appName, b.b_2 interceptor2) {
        if (context == null)
            throw new IllegalArgumentException("context can`t be null, it will be used by Tracker");
        if (TextUtils.isEmpty(appName))
            throw new IllegalArgumentException("appName can`t be null, it will be used by Tracker");
        if (TextUtils.isEmpty(baseUrl))
            throw new IllegalArgumentException("baseUrl can`t be null, it will be used by Retrofit");
        pathInterceptor = new PathInterceptor();
        headerInterceptor = new HeaderInterceptor();
        queryInterceptor = new QueryInterceptor();
        loggingInterceptor = new LoggingInterceptor(context, appName);
        // Must be set before buildClient below, which throws otherwise.
        initialized = true;
        retrofit = RestClient.createRetrofit(baseUrl, RestClient.buildClient(interceptor2));
    }

}

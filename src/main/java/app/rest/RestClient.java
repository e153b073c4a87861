/*
 * Static setup for the app's single Retrofit instance. init validates its arguments, creates the
 * four interceptors and marks the class initialized. Only then does it build the OkHttp client and
 * Retrofit, because buildClient and setHeaders throw until that flag is set. The resulting client
 * runs requests through path and header rewriting, query addition and request tracking. Observable
 * results pass through the envelope-unwrapping and main-thread adapters.
 */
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

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.Map;

import rx.schedulers.Schedulers;

public class RestClient {

    /**
     * Holds the Context handed to init for Tracker reports; the lint annotation silences the
     * static-context warning.
     */
    @SuppressLint("StaticFieldLeak")
    private static LoggingInterceptor loggingInterceptor;
    private static PathInterceptor pathInterceptor;
    private static HeaderInterceptor headerInterceptor;
    private static QueryInterceptor queryInterceptor;
    private static boolean initialized = false;
    /**
     * Set by init; calling init again replaces it and every interceptor with new instances.
     */
    public static Retrofit retrofit;

    public static Retrofit createRetrofit(String baseUrl, OkHttpClient okClient) {
        // Call adapter factories are consulted in registration order. The main-thread adapter
        // wraps whatever the envelope factory produces, and that in turn wraps the RxJava adapter,
        // which subscribes on the io scheduler. So an Observable method runs its call on io,
        // unwraps the envelope, then delivers on the main thread.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new ObservableCallAdapterFactory())
                .addCallAdapterFactory(new ResponseWrapperCallAdapterFactory())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();
    }

    public static OkHttpClient buildClient(Authenticator interceptor2) {
        if (!initialized) {
            throw new RuntimeException("Must invoke init() first");
        }
        // Path and header interceptors are application interceptors, query and logging network ones.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(pathInterceptor);
        builder.addInterceptor(headerInterceptor);
        builder.addNetworkInterceptor(queryInterceptor);
        // Registered after the query interceptor, so the URL it records already carries the added
        // parameters.
        builder.addNetworkInterceptor(loggingInterceptor);
        // Optional; null adds nothing, otherwise it answers the server's authentication challenges.
        if (interceptor2 != null) {
            builder.authenticator(interceptor2);
        }
        return builder.build();
    }

    // ==================================public API=====================================

    public static void setHeaders(Map<String, String> headers) {
        if (!initialized) {
            throw new RuntimeException("Must invoke init() first");
        }
        headerInterceptor.setHeaders(headers);
    }

    public static void init(Context context, String baseUrl, String appName, Authenticator interceptor2) {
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
        initialized = true;
        retrofit = RestClient.createRetrofit(baseUrl, RestClient.buildClient(interceptor2));
    }

}

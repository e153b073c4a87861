/*
 * Application interceptor that swaps a request's host when it exactly matches a key in the
 * replacement map. Scheme, port, path and query are kept, and all other requests proceed
 * unchanged.
 */
package app.rest.interceptor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PathInterceptor implements Interceptor {

    /**
     * Volatile so a replaced map reference is visible across request threads; an empty map skips
     * the host lookup.
     */
    private volatile Map<String, String> replacements = new HashMap<>();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        if (replacements.isEmpty()) {
            return chain.proceed(original);
        } else {
            String host = original.url().host();
            if (replacements.containsKey(host)) {
                String newHost = replacements.get(host);
                HttpUrl originUrl = original.url();
                HttpUrl newUrl = originUrl.newBuilder().host(newHost).build();
                Request request = original.newBuilder().url(newUrl).build();
                return chain.proceed(request);
            } else {
                return chain.proceed(original);
            }
        }
    }

}

/*
 * Network interceptor that appends each pair in its map as a query parameter to every request, and
 * a null map means no change. This includes redirects and authentication retries, which also pass
 * through network interceptors.
 */
package app.rest.interceptor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

public class QueryInterceptor implements Interceptor {

    private volatile Map<String, String> queryParams;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        if (queryParams == null) {
            return chain.proceed(original);
        } else {
            HttpUrl originalUrl = original.url();
            HttpUrl.Builder builder = originalUrl.newBuilder();
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                // addQueryParameter encodes the value and appends even when the name already
                // exists, giving repeated keys.
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            HttpUrl url = builder.build();
            Request request = original.newBuilder().url(url).build();
            return chain.proceed(request);
        }
    }

}

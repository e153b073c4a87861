/*
 * Adds every entry of the current header map to each outgoing request; a null map leaves requests
 * untouched.
 */
package app.rest.interceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

public class HeaderInterceptor implements Interceptor {

    /**
     * Replaced as a whole by setHeaders; the map reference itself is stored, so each request
     * iterates whatever map was set last.
     */
    private volatile Map<String, String> headers;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        if (headers == null) return chain.proceed(original);
        Request.Builder builder = original.newBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // addHeader appends, so a name already on the request ends up with two values.
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        Request request = builder.build();
        return chain.proceed(request);
    }

}

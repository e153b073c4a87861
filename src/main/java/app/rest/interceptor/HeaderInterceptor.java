package app.rest.interceptor;

import b.ab;
import b.ad;
import b.v;

import java.io.IOException;
import java.util.Map;

public class HeaderInterceptor implements v {

    /**
     * volatile so a map set from another thread is seen by the next request.
     */
    private volatile Map<String, String> headers;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        ab original = chain.a();
        // No headers set: the request passes unchanged.
        if (headers == null) return chain.a(original);
        ab.a_2 builder = original.f();
        // The map is iterated as given, not copied, so callers should not change it after setting
        // it.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        ab request = builder.build();
        return chain.a(request);
    }

}

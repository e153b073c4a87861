package app.rest.interceptor;

import b.ab;
import b.ad;
import b.u;
import b.v;

import java.io.IOException;
import java.util.Map;

public class QueryInterceptor implements v {

    /**
     * volatile; while null every request passes through untouched.
     */
    private volatile Map<String, String> queryParams;

    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        ab original = chain.a();
        if (queryParams == null) {
            return chain.a(original);
        } else {
            u originalUrl = original.a();
            u.a_2 builder = originalUrl.o();
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                builder.a(entry.getKey(), entry.getKey());
            }
            u url = builder.c();
            // Only the URL changes; the rest is rebuilt from the original request.
            ab request = original.f().url(url).build();
            return chain.a(request);
        }
    }

}

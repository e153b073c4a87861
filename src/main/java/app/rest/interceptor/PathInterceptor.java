package app.rest.interceptor;

import b.ab;
import b.ad;
import b.u;
import b.v;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PathInterceptor implements v {

    /**
     * Original host to replacement host; empty by default, so requests pass unchanged.
     */
    private volatile Map<String, String> replacements = new HashMap<>();

    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        ab original = chain.a();
        if (replacements.isEmpty()) {
            return chain.a(original);
        } else {
            String host = original.a().f();
            // Only hosts that are exact keys are rewritten; all others go out as they came.
            if (replacements.containsKey(host)) {
                String newHost = replacements.get(host);
                u originUrl = original.a();
                u newUrl = originUrl.o().d(newHost).c();
                // Only the URL changes; the rest is rebuilt from the original request.
                ab request = original.f().url(newUrl).build();
                return chain.a(request);
            } else {
                return chain.a(original);
            }
        }
    }

}

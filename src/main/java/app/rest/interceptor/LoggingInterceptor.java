package app.rest.interceptor;

import android.content.Context;

import app.tracker.Tracker;

import b.a.c.e;
import b.ab;
import b.ad;
import b.i;
import b.t;
import b.v;
import b.z;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class LoggingInterceptor implements v {

    private Context context;
    private String appName;

    public LoggingInterceptor(Context context, String appName) {
        this.context = context;
        this.appName = appName;
    }

    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        ab request = chain.a();
        String reqProtocol = getProtocol(chain);
        String url = request.a().toString();
        String method = request.b();
        // nanoTime is monotonic, so wall-clock changes do not skew the duration.
        long t1 = System.nanoTime();
        ad response;
        try {
            response = chain.a(request);
        } catch (Exception e) {
            // Duration -1 and code -1 mark that no response arrived; the exception is then
            // rethrown unchanged.
            Tracker.trackRequest(context, appName, method, url, reqProtocol, -1L, -1, null, null, e.getMessage());
            throw e;
        }
        long t2 = System.nanoTime();
        // Example: 1,500,000 ns elapsed gives 1 ms; sub-millisecond calls report 0.
        long duration = TimeUnit.NANOSECONDS.toMillis(t2 - t1);
        String responseHeaders = response.f().toString();
        int code = response.b();
        String body = describeBody(response);
        Tracker.trackRequest(context, appName, method, url, reqProtocol, duration, code, body, responseHeaders, null);
        return response;
    }

    // Falls back to HTTP/1.1 when no connection is available
    private String getProtocol(v.a_2 chain) {
        i connection = chain.b();
        z protocol = connection != null ? connection.c() : z.HTTP_1_1;
        return protocol.toString();
    }

    private String describeBody(ad response) {
        if (!e.b(response)) {
            return "have not response body";
        } else if (isEncoded(response.f())) {
            return "encoded body omitted";
        } else {
            // Counts only bytes already in the source's buffer; nothing more is read here.
            return response.g().source().buffer().size() + "-byte";
        }
    }

    private boolean isEncoded(t headers) {
        String contentEncoding = headers.a("Content-Encoding");
        // "identity" means no encoding, so it is treated like an absent header; case is ignored.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}

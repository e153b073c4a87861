/*
 * Network interceptor that reports each exchange to Tracker: method, URL, protocol, elapsed
 * milliseconds, status, a body description and the response headers. A failure is reported with
 * the exception message and then rethrown, so the call still fails. The body is described without
 * being consumed, which leaves it readable by later converters.
 */
package app.rest.interceptor;

import android.content.Context;

import app.tracker.Tracker;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpHeaders;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class LoggingInterceptor implements Interceptor {

    private Context context;
    private String appName;

    public LoggingInterceptor(Context context, String appName) {
        this.context = context;
        this.appName = appName;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String reqProtocol = getProtocol(chain);
        String url = request.url().toString();
        String method = request.method();
        long t1 = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            // Duration and code are -1 here because no response exists.
            Tracker.trackRequest(context, appName, method, url, reqProtocol, -1L, -1, null, null, e.getMessage());
            throw e;
        }
        long t2 = System.nanoTime();
        // Measures only the proceed call; for example, 250000000 ns elapsed becomes 250 ms.
        long duration = TimeUnit.NANOSECONDS.toMillis(t2 - t1);
        String responseHeaders = response.headers().toString();
        int code = response.code();
        String body = describeBody(response);
        Tracker.trackRequest(context, appName, method, url, reqProtocol, duration, code, body, responseHeaders, null);
        return response;
    }

    // Falls back to HTTP/1.1 when no connection is available
    private String getProtocol(Interceptor.Chain chain) {
        Connection connection = chain.connection();
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        return protocol.toString();
    }

    private String describeBody(Response response) {
        if (!HttpHeaders.hasBody(response)) {
            return "have not response body";
        } else if (isEncoded(response.headers())) {
            return "encoded body omitted";
        } else {
            // Counts bytes already held in the source's buffer; buffer() reads nothing more, so
            // the count can be smaller than the full body.
            return response.body().source().buffer().size() + "-byte";
        }
    }

    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // For example, gzip counts as encoded, while identity in any letter case or a missing
        // header does not.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}

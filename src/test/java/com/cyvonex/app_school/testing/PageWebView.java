package com.cyvonex.app_school.testing;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric's WebView loads nothing and runs no JavaScript. This one (a test's
 * {@code @Config(shadows = PageWebView.class)}) does what a WebView does around a page, without a
 * renderer: an http(s) url is fetched for real (from the backend stand-in on loopback), and the
 * clients hear what they would - page started, progress, the document's title, page finished, or
 * the error when the host can't be reached. The page's own script does not run: a test plays it
 * with {@link #navigate}, the url its script navigates to; {@code javascript:} urls the app loads
 * into the page are kept (getLastLoadedUrl) and leave the page where it is.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    @RealObject
    private WebView view;
    private String pageUrl;
    private String title;

    public static PageWebView of(WebView view) {
        return Shadow.extract(view);
    }

    /** The page navigates to url (a link, location.href): the client may take it, else it loads. */
    public void navigate(String url) {
        if (getWebViewClient() == null || !getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("http:") || url.startsWith("https:")) {
            pageUrl = url;
            title = null;
            fetch(url);
        }
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (pageUrl != null) {
            fetch(pageUrl);
        }
    }

    @Implementation
    @Override
    protected String getUrl() {
        return pageUrl;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }

    private void fetch(final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageStarted(view, url, null);
            }
            if (getWebChromeClient() != null) {
                getWebChromeClient().onProgressChanged(view, 10);
            }
        });
        new Thread(() -> {
            String html;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                html = read(in);
            } catch (IOException e) {
                main.post(() -> {
                    if (url.equals(pageUrl) && getWebViewClient() != null) {
                        getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e), url);
                    }
                });
                return;
            }
            Matcher m = TITLE.matcher(html);
            final String documentTitle = m.find() ? m.group(1) : url;
            main.post(() -> {
                if (!url.equals(pageUrl)) {
                    return;
                }
                title = documentTitle;
                if (getWebChromeClient() != null) {
                    getWebChromeClient().onProgressChanged(view, 100);
                    getWebChromeClient().onReceivedTitle(view, documentTitle);
                }
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(view, url);
                }
            });
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream input = in) {
            for (int n; input != null && (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

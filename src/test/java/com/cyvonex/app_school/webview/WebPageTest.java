package com.cyvonex.app_school.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvonex.android.router.SchemeDispatchActivity;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.share.ShareActivity;
import com.cyvonex.app_school.base.BaseWebViewActivity;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.framework.LoginActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.testing.PageWebView;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

/**
 * In-app web pages, their JavaScript bridge and vkschool:// links. Robolectric's WebView runs no
 * JavaScript: PageWebView fetches the page from the backend stand-in and tells the app what a
 * WebView would; a page's bridge call is the url its script navigates to, and its reply is the
 * javascript: url the app loads back into the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class WebPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Signs in, starts at the splash screen and returns the home activity that follows it.
     */
    private MainActivity openHome() {
        Device.signIn();
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        return Device.next(MainActivity.class);
    }

    /** From home, the test column: the page the launch config names. */
    private BaseWebViewActivity openTestPage() {
        MainActivity home = openHome();
        // The column is tapped only once it has turned visible, which the test waits for rather
        // than assumes.
        Device.waitUntil("the test column", () -> home.findViewById(R.id.layout_test).getVisibility() == View.VISIBLE);
        Device.tap(home, R.id.layout_test);
        return Device.next(BaseWebViewActivity.class);
    }

    private static String title(BaseWebViewActivity page) {
        return ((TextView) page.findViewById(R.id.tv_title)).getText().toString();
    }

    private static WebView webView(BaseWebViewActivity page) {
        return page.findViewById(R.id.base_webview_content);
    }

    /** The page's script calls the app: it navigates to the bridge url; returns the reply. */
    private static String call(BaseWebViewActivity page, String bridgeUrl) {
        // If the app's WebViewClient takes the bridge url, it answers by loading a javascript:
        // url. PageWebView records that url without leaving the page. Anything else last loaded,
        // such as the page's own url, gives null.
        PageWebView.of(webView(page)).navigate(bridgeUrl);
        String reply = shadowOf(webView(page)).getLastLoadedUrl();
        return reply.startsWith("javascript:VKAppBridge.receiveFromNative(") ? reply : null;
    }

    @Test
    public void theTestColumnOpensItsPageWithItsTitle() {
        BaseWebViewActivity page = openTestPage();
        // The title bar's text changes only after PageWebView's background fetch posts the page's
        // title back to the main thread, hence the wait.
        Device.waitUntil("the page's title", () -> "英语小测评".equals(title(page)));
        // getUrl is PageWebView's last http(s) url, the page the test column opened.
        assertEquals(Backend.get().url() + "/h5/test", webView(page).getUrl());
        assertEquals(View.GONE, page.findViewById(R.id.base_webview_progress).getVisibility());
        assertEquals(View.VISIBLE, webView(page).getVisibility());
        // The share button stays hidden until the page sends share/info, as a later test does.
        assertEquals(View.GONE, page.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void thePagesBridgeCallsReachTheirHandlersAndTheReplyGoesBack() {
        BaseWebViewActivity page = openTestPage();
        Device.waitUntil("the page", () -> "英语小测评".equals(title(page)));

        // The fragment after '#' is the call's id and comes back as responseId, so "#1" must be
        // answered with "responseId":"1".
        String env = call(page, "vkappbridge://app/env#1");
        assertTrue(env, env.contains("\"responseId\":\"1\"") && env.contains("\"code\":200")
                && env.contains("\"uid\":\"0123456789abcdef\"") && env.contains("\"aid\":\"com.cyvonex.app_school\""));

        String available = call(page, "vkappbridge://app/available#2");
        assertTrue(available, available.contains("\"share\":[\"info\"]") && available.contains("\"user\":[\"crown\"]")
                && available.contains("\"toast\":[\"show\"]"));

        // The text parameter is percent-encoded UTF-8 for the toast text asserted next; duration
        // is given too, so the params are whole.
        String shown = call(page, "vkappbridge://toast/show?text=%E5%8A%A0%E6%B2%B9&duration=2000#3");
        assertEquals("加油", ShadowToast.getTextOfLatestToast());
        assertTrue(shown, shown.contains("\"responseId\":\"3\"") && shown.contains("\"code\":200"));

        // share/info: the link the page gives becomes the share button
        call(page, "vkappbridge://share/info?title=T&description=D&thumbnail=" + Backend.get().url()
                + "%2Fmedia%2Ftest-tab.png&link=" + Backend.get().url() + "%2Fh5%2Ftest#4");
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_share).getVisibility());
        Device.tap(page, R.id.btn_share);
        assertEquals("T", Device.next(ShareActivity.class).getIntent().getStringExtra("title"));

        // user/crown, the home screen's handler: the crown is lit
        call(page, "vkappbridge://user/crown#5");
        // The crown call reaches the home screen's handler even though the web page is in front,
        // and sets the stored crown status to 1.
        assertEquals(1, LoginManager.getInstance(app).getCrownStatus());
    }

    @Test
    public void aLinkFromOutsideOpensItsPageAfterTheAppsStart() throws Exception {
        Device.signIn();
        // The page url is URL-encoded so it survives as the single value of the link's url
        // parameter.
        String link = "vkschool://web/webview?url=" + URLEncoder.encode(Backend.get().url() + "/h5/crown", "UTF-8");
        Device.launch(SchemeDispatchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The link first goes through the splash and home screens, in that order, before the web
        // page opens.
        Device.next(SplashActivity.class);
        Device.next(MainActivity.class);
        BaseWebViewActivity page = Device.next(BaseWebViewActivity.class);
        Device.waitUntil("the crown page", () -> "点亮皇冠".equals(title(page)));
    }

    @Test
    public void theBridgeAnswersOnlyAllowedPagesKnownMethodsAndWholeParams() {
        BaseWebViewActivity page = openTestPage();
        Device.waitUntil("the page", () -> "英语小测评".equals(title(page)));

        // An unknown method gets 404; toast/show without its duration gets 400.
        assertTrue(call(page, "vkappbridge://app/none#1").contains("\"code\":404"));
        assertTrue(call(page, "vkappbridge://toast/show?text=hi#2").contains("\"code\":400"));

        // the same page under a host the app does not allow
        webView(page).loadUrl(Backend.get().url().replace("127.0.0.1", "localhost") + "/h5/test");
        // loadUrl clears PageWebView's title, and the fetch sets it only when the page has
        // finished, so a non-null title means the localhost page is loaded.
        Device.waitUntil("the page on localhost", () -> webView(page).getTitle() != null);
        String reply = call(page, "vkappbridge://user/crown#3");
        assertTrue(reply, reply.contains("\"code\":403"));
        // The refused call left the crown status untouched.
        assertEquals(0, LoginManager.getInstance(app).getCrownStatus());
    }

    @Test
    public void aPageThatCannotBeReachedShowsTheRetryViewAndATapLoadsItAgain() throws Exception {
        BaseWebViewActivity page = openTestPage();
        Device.waitUntil("the page", () -> "英语小测评".equals(title(page)));
        View retry = page.findViewById(R.id.wv_error_net);

        int port;
        // Binding port 0 and closing at once yields a free port that nothing listens on, so the
        // fetch fails to connect and the client hears ERROR_CONNECT.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        webView(page).loadUrl("http://127.0.0.1:" + port + "/h5/test");
        Device.waitUntil("the retry view", () -> retry.getVisibility() == View.VISIBLE);
        // While the retry view is up, the WebView is hidden.
        assertEquals(View.GONE, webView(page).getVisibility());

        // A server socket bound again on that port takes connections but never reads or answers.
        // PageWebView's own timeouts are 30 s, and the test only advances the main looper's clock,
        // so the retry view after 10 s does not come from a fetch error.
        try (ServerSocket silent = new ServerSocket(port)) {
            Device.tap(page, R.id.wv_error_net);
            // 600 ms after the tap, the retry view has gone while the reload waits on the silent
            // host.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.GONE, retry.getVisibility());
            // the host takes the connection and never answers: after 10 s, the retry view again
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.VISIBLE, retry.getVisibility());
        }
    }

    @Test
    public void thePagesLinksGoThroughTheApp() {
        BaseWebViewActivity page = openTestPage();
        Device.waitUntil("the page", () -> "英语小测评".equals(title(page)));

        PageWebView.of(webView(page)).navigate("vkschool://login");
        Intent[] started = new Intent[1];
        // Polls for the next started activity, keeping it in the slot so it can be checked once it
        // appears.
        Device.waitUntil("the login screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(1, shadowOf(webView(page)).getReloadInvocations());

        // a share link's values come whole, "&" and all; an open link's url is a route of the app
        PageWebView.of(webView(page)).navigate("vkschool://share?title=Tom%20%26%20Jerry&link="
                + Uri.encode(Backend.get().url() + "/h5/test?from=app"));
        Device.waitUntil("the share screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // %26 decodes to '&' inside the title value instead of splitting it into another
        // parameter.
        assertEquals("Tom & Jerry", started[0].getStringExtra("title"));
        assertEquals(Backend.get().url() + "/h5/test?from=app", started[0].getStringExtra("link"));
        // The open link's url is itself an encoded vkschool route, which the app follows to the
        // login screen.
        PageWebView.of(webView(page)).navigate("vkschool://open?url=" + Uri.encode("vkschool://user/login"));
        Device.waitUntil("the login screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());

        PageWebView.of(webView(page)).navigate("vkschool://closeWeb");
        // closeWeb finishes the page at once, so no wait is needed before this check.
        assertTrue(page.isFinishing());
    }

    @Test
    public void closingAPageWhenHomeIsNotOpenOpensHome() {
        Device.signIn();
        // The flag is set before the page is built directly from an intent, so neither splash nor
        // home is running.
        SplashActivity.launched = true;
        Intent intent = new Intent(app, BaseWebViewActivity.class).putExtra("url", Backend.get().url() + "/h5/help");
        ActivityController<BaseWebViewActivity> controller = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup();
        Device.waitUntil("the help page", () -> "排行榜说明".equals(title(controller.get())));
        Device.tap(controller.get(), R.id.iv_back);
        assertTrue(controller.get().isFinishing());
        // The activity is taken through pause, stop and destroy after its back tap; only then is
        // MainActivity expected as the next started screen.
        controller.pause().stop().destroy();
        Device.next(MainActivity.class);
    }
}

/*
 * Robolectric tests for push delivery through Getui and JPush, with the app started either signed
 * in or signed out. SignedInApp fetches a real token from Backend's OAuth endpoint before
 * BaseApplication.onCreate, so start-up already has a session for pupil 1001. nextService takes
 * the next started service off the queue, checks its class and runs it as the system would.
 * getuiDelivers uses it after handing PushManager a payload. The tests read posted notifications
 * from the shadow NotificationManager and follow each tap through the activities it starts. Client
 * IDs are expected to be DEVICE with a "gt-" or "jp-" prefix.
 */
package com.cyvonex.app_school.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.framework.GuideActivity;
import com.cyvonex.app_school.framework.LoginActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.framework.StackUpActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.share.ShareActivity;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.google.gson.JsonParser;
import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String DEVICE = "0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The app of a pupil who signed in on an earlier run: it starts with the session that sign-in stored. */
    public static class SignedInApp extends BaseApplication {
        @Override
        public void onCreate() {
            // The token is fetched synchronously with OkHttp. An IOException becomes an
            // IllegalStateException, so start-up fails instead of running signed out.
            Request request = new Request.Builder().url(Backend.get().url() + "/api/v1/oauth/token")
                    .post(new FormBody.Builder().add("grant_type", "password").add("username", "13800000001").add("password", "abc123").build())
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                LoginManager.getInstance(this).setAccessToken(JsonParser.parseString(response.body().string())
                        .getAsJsonObject().get("access_token").getAsString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The token and the user ID are both stored before super.onCreate, so the app starts
            // with them already in place.
            LoginManager.getInstance(this).setUserId("1001");
            super.onCreate();
        }
    }

    /** Runs the next service the app or an SDK started, as the system would. */
    private <T extends Service> void nextService(Class<T> type) {
        Intent[] started = new Intent[1];
        // Each poll takes one started service intent off the queue. If a service of another type
        // was started first, the assertion below fails instead of skipping it.
        Device.waitUntil(type.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // Creates the service and calls startCommand with flags 0 and startId 1, the same steps
        // the system would take.
        Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private LoginActivity startApp() {
        // With lastGuideVersion set to 2, start-up goes straight to LoginActivity. Without it, as
        // in the first test, start-up opens GuideActivity.
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return Device.next(LoginActivity.class);
    }

    private void getuiDelivers(String payload) {
        PushManager.getInstance().deliver(payload.getBytes(StandardCharsets.UTF_8));
        nextService(PushIntentService.class);
    }

    @Test
    @Config(application = SignedInApp.class)
    public void aGetuiMessageForThePupilIsShownAndItsTapReturnsToTheApp() throws Exception {
        // The first PushIntentService run at start-up stores the Getui client ID as "gt-" plus
        // DEVICE.
        nextService(PushIntentService.class);
        assertEquals("gt-" + DEVICE, SpHelper.getString(AppPreferences.getInstance(app).getuiClientToken));
        Device.launch(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Device.next(GuideActivity.class);
        // user_id 1001 matches the signed-in pupil and notice is "1", so a notification is posted
        // with notice_title and body as its text.
        getuiDelivers("{\"id\":\"p1\",\"user_id\":\"1001\",\"notice\":\"1\",\"notice_title\":\"新绘本上架\",\"body\":\"快来读一读\"}");
        Notification notification = notifications().get(0);
        assertEquals("新绘本上架", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快来读一读", notification.extras.getString(Notification.EXTRA_TEXT));
        // With the app running, the tap goes through NoticeActionActivity to StackUpActivity.
        notification.contentIntent.send();
        Device.next(NoticeActionActivity.class);
        Device.next(StackUpActivity.class);
    }

    @Test
    @Config(application = SignedInApp.class)
    public void aTapOnAGetuiNoticeWithTheAppClosedStartsItFromTheSplash() throws Exception {
        nextService(PushIntentService.class);
        // No screen is open here, so the same tap leads through NoticeActionActivity to the splash
        // screen.
        getuiDelivers("{\"notice\":\"1\",\"title\":\"t\",\"body\":\"b\"}");
        notifications().get(0).contentIntent.send();
        Device.next(NoticeActionActivity.class);
        Device.next(SplashActivity.class);
    }

    @Test
    public void getuiShowsNothingWhenSignedOutForAnotherPupilOrForASilentMessage() throws Exception {
        nextService(PushIntentService.class);
        // Nothing is shown while signed out. After sign-in as 1001, a message for pupil 1002 and a
        // message with notice "0" are also dropped. A message without user_id is then shown.
        getuiDelivers("{\"id\":\"p1\",\"notice\":\"1\",\"title\":\"t\",\"body\":\"b\"}");
        LoginManager.getInstance(app).setAccessToken("at-1");
        LoginManager.getInstance(app).setUserId("1001");
        getuiDelivers("{\"id\":\"p2\",\"user_id\":\"1002\",\"notice\":\"1\",\"title\":\"t\",\"body\":\"b\"}");
        getuiDelivers("{\"id\":\"p3\",\"user_id\":\"1001\",\"notice\":\"0\",\"title\":\"t\",\"body\":\"b\"}");
        assertTrue(notifications().isEmpty());
        getuiDelivers("{\"id\":\"p4\",\"notice\":\"1\",\"title\":\"t\",\"body\":\"b\"}");
        assertEquals(1, notifications().size());
    }

    @Test
    @Config(application = SignedInApp.class)
    public void jpushRegistersTheDeviceAndItIsBoundToThePupil() {
        // JPush registration binds DEVICE on the backend to "jp-" plus DEVICE with "@1001", and
        // the same ID without the pupil is stored locally.
        Device.waitUntil("device bound", () -> Backend.get().devices().containsKey(DEVICE));
        assertEquals("jp-" + DEVICE + "@1001", Backend.get().devices().get(DEVICE));
        assertEquals("jp-" + DEVICE, SpHelper.getString(AppPreferences.getInstance(app).jpushId));
    }

    @Test
    public void aJPushMessageIsShownAndItsTapOpensTheScreenItNames() throws Exception {
        startApp();
        // notice_action is a vkschool deep link with a URL-encoded link parameter. ShareActivity
        // receives the title and the decoded link, and the notification is gone once tapped.
        JSONObject extra = new JSONObject().put("id", "m1").put("notice", "1").put("notice_title", "分享你的绘本")
                .put("notice_body", "读完了就分享给好朋友吧").put("notice_action", "vkschool://app/share?title=abc&link=http%3A%2F%2Fstudent.kids-site.example%2Fbook%2F12");
        JPushInterface.deliverMessage(app, "jm-1", extra.toString());
        Device.waitUntil("notification", () -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("分享你的绘本", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("读完了就分享给好朋友吧", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        ShareActivity share = Device.next(ShareActivity.class);
        assertEquals("abc", share.getIntent().getStringExtra("title"));
        assertEquals("http://student.kids-site.example/book/12", share.getIntent().getStringExtra("link"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aJPushMessageWithoutNoticeOrTextShowsNothing() throws Exception {
        // The three messages have notice "0", no text at all, and text that is not JSON. No
        // notification is expected for any of them.
        JPushInterface.deliverMessage(app, "jm-1", new JSONObject().put("notice", "0").put("notice_title", "t").toString());
        JPushInterface.deliverMessage(app, "jm-2", new JSONObject().put("notice", "1").toString());
        JPushInterface.deliverMessage(app, "jm-3", "not json");
        // There is no event to wait for when nothing should appear, so the main looper is run for
        // a second before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(notifications().isEmpty());
    }
}

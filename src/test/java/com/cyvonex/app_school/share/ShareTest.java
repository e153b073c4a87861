/*
 * Robolectric tests for the app's share flow: each test opens the share dialog through the app's
 * router, taps a target and checks what reaches WeChat or QQ and how their replies are shown.
 * openShare goes from the launch intent through the splash to LoginActivity, then navigates the
 * share route from that screen and returns the dialog that ShareActivity shows. WeChat requests
 * are read back from the activities the app starts. Replies come back through the WeChat SDK's own
 * message channel. QQ is answered through the result of the activity QQShareActivity starts for a
 * result.
 */
package com.cyvonex.app_school.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.framework.LoginActivity;
import com.cyvonex.app_school.framework.SplashActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static final String LINK = "http://student.kids-site.example/book/12";

    private final Application app = RuntimeEnvironment.getApplication();

    /** WeChat on the device, signed with the certificate the WeChat SDK checks for. */
    private void installWeChat() throws ReflectiveOperationException {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        // The signature string is read from the SDK's private static field, so the fake WeChat
        // package carries exactly the certificate the SDK compares against.
        install("com.tencent.mm").signatures = new Signature[]{new Signature((String) cert.get(null))};
    }

    private PackageInfo install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Returns the package manager's stored record rather than the local info, so signatures
        // set by the caller show in what the package manager reports.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
    }

    /** The app started, then a page's share button, which opens vkschool://app/share with the page's data. */
    private Dialog openShare() throws Exception {
        // Guide version 2 marks the guide as seen, so the splash goes on to LoginActivity, which
        // the next line waits for.
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        LoginActivity screen = Device.next(LoginActivity.class);
        // Values are URL-encoded so the Chinese text and the link survive query parsing. The
        // thumbnail is left empty, which the first WeChat test relies on to get the default icon.
        RouterManager.getInstance().buildPostcard("vkschool://app/share?title=" + URLEncoder.encode("小猫钓鱼", "UTF-8")
                + "&desc=" + URLEncoder.encode("我读完了一本绘本", "UTF-8") + "&thumbnail=&link=" + URLEncoder.encode(LINK, "UTF-8"))
                .navigation(screen);
        Device.next(ShareActivity.class);
        // The dialog is taken from Robolectric's record of the most recently shown dialog, which
        // here is the share dialog that ShareActivity opened.
        return ShadowDialog.getLatestDialog();
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling 50 ms on the main looper's clock runs work the click posted, such as the toast or
        // the start of another activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private Intent nextStartedTo(String packageName) {
        // A one-element array lets the lambda hand its match back. Started intents for other
        // packages are consumed and dropped while waiting, and Device.waitUntil fails after its 10
        // s timeout.
        Intent[] started = new Intent[1];
        Device.waitUntil("an activity of " + packageName, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && packageName.equals(next.getComponent().getPackageName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** WeChat answers the app the way its SDK does: a message to the app's wxapi.WXEntryActivity. */
    private void weChatReplies(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The wrapper reports WeChat's package name, so the message reaches the app as if WeChat
        // had sent it. All other calls go to the app.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
    }

    @Test
    public void aPageSharedToWeChatFriendsReachesWeChatAndItsReplyClosesTheShare() throws Exception {
        installWeChat();
        Dialog dialog = openShare();
        tap(dialog, R.id.share_to_friends);
        Intent toWeChat = nextStartedTo("com.tencent.mm");
        // The request is rebuilt from the intent's extras to read back what the app handed to
        // WeChat.
        SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
        // The friends button sends to the chat scene, while the moments button sends to the
        // timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("小猫钓鱼", req.message.title);
        assertEquals("我读完了一本绘本", req.message.description);
        assertEquals(LINK, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNotNull("the default icon stands for a thumbnail that can't be had", req.message.thumbData);

        weChatReplies(BaseResp.ErrCode.ERR_OK);
        WXEntryActivity entry = Device.next(WXEntryActivity.class);
        // A successful reply makes the entry activity finish itself and also closes the share
        // dialog.
        assertTrue(entry.isFinishing());
        assertEquals("分享成功", Device.lastToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weChatsOtherRepliesLeaveTheShareOpen() throws Exception {
        installWeChat();
        Dialog dialog = openShare();
        tap(dialog, R.id.share_to_moments);
        Intent toWeChat = nextStartedTo("com.tencent.mm");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(toWeChat.getExtras()).scene);
        // Each reply opens a new WXEntryActivity. Cancel and denial each show their own toast, and
        // neither closes the dialog.
        weChatReplies(BaseResp.ErrCode.ERR_USER_CANCEL);
        Device.next(WXEntryActivity.class);
        assertEquals("分享取消", Device.lastToast());
        weChatReplies(BaseResp.ErrCode.ERR_AUTH_DENIED);
        Device.next(WXEntryActivity.class);
        assertEquals("分享被拒绝", Device.lastToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void withoutWeChatOrQqNothingIsSentAndThePupilIsTold() throws Exception {
        Dialog dialog = openShare();
        tap(dialog, R.id.share_to_friends);
        assertEquals("您还没有安装微信", Device.lastToast());
        tap(dialog, R.id.share_to_qq);
        assertEquals("您还没有安装QQ", Device.lastToast());
        // A full second passes on the looper's clock, so any delayed activity start would be
        // recorded before asserting that none happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(dialog.isShowing());
    }

    /** Taps a QQ target on the share dialog; QQShareActivity hands the page to QQ for a result. */
    private QQShareActivity shareToQq(Dialog dialog, int target) {
        tap(dialog, target);
        return Device.next(QQShareActivity.class);
    }

    @Test
    public void aPageSharedToQqReachesQqAndItsAnswerIsShown() throws Exception {
        // Installing the QQ package is enough here: unlike WeChat, no signature is set.
        install(Tencent.QQ_PACKAGE);
        Dialog dialog = openShare();
        QQShareActivity qq = shareToQq(dialog, R.id.share_to_qq);
        // QQShareActivity starts QQ for a result. The target extra tells QQ apart from Qzone,
        // which is checked in the next test.
        ShadowActivity.IntentForResult toQq = shadowOf(qq).getNextStartedActivityForResult();
        assertEquals(Tencent.QQ_PACKAGE, toQq.intent.getPackage());
        assertEquals("qq", toQq.intent.getStringExtra(Tencent.EXTRA_TARGET));
        assertEquals("小猫钓鱼", toQq.intent.getStringExtra("title"));
        assertEquals(LINK, toQq.intent.getStringExtra("targetUrl"));
        // RESULT_OK with an empty data intent counts as success: QQShareActivity finishes and the
        // dialog closes.
        shadowOf(qq).receiveResult(toQq.intent, Activity.RESULT_OK, new Intent());
        assertTrue(qq.isFinishing());
        assertEquals("分享成功", Device.lastToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void qzoneGetsTheDefaultPictureAndAFailureIsShown() throws Exception {
        install(Tencent.QQ_PACKAGE);
        Dialog dialog = openShare();
        QQShareActivity qq = shareToQq(dialog, R.id.share_to_qq_moments);
        ShadowActivity.IntentForResult toQzone = shadowOf(qq).getNextStartedActivityForResult();
        assertEquals("qzone", toQzone.intent.getStringExtra(Tencent.EXTRA_TARGET));
        // With an empty thumbnail, Qzone still receives exactly one image URL.
        assertEquals(1, toQzone.intent.getStringArrayListExtra("imageUrl").size());
        // The same RESULT_OK carrying an error code in its data is shown as a failure, and the
        // dialog stays open.
        shadowOf(qq).receiveResult(toQzone.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, -6));
        assertEquals("分享失败", Device.lastToast());
        assertTrue(dialog.isShowing());
    }
}

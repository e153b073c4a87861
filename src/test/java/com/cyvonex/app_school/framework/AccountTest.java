/*
 * End-to-end tests of the account screens: login, the image captcha, the agreement texts, the
 * upgrade dialog, registration by SMS and invitation code, password reset, the profile step,
 * logout, a refused token and the input checks. They drive real activities against the Backend
 * served at Backend.get().url(). Helpers chain the screens: openLogin goes from the splash to
 * login, openRegistration and sendSmsCode reach the verification screen and wait for the code,
 * verifyForRegistration continues to the password screen, and setPasswords submits it. Each helper
 * expects the screen the previous one left open, so the tests call them in that order.
 */
package com.cyvonex.app_school.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.testing.Device;
import com.cyvonex.app_school.util.prefs.SpHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity openLogin() {
        // Guide version 2 counts as seen, so the splash opens login and not the guide.
        SpHelper.putInt2(AppPreferences.getInstance(app).lastGuideVersion, 2);
        Device.launch(SplashActivity.class, new Intent(app, SplashActivity.class));
        return Device.next(LoginActivity.class);
    }

    private void fillLogin(LoginActivity login, String phone) {
        Device.type(login, R.id.user_phone, phone);
        Device.type(login, R.id.user_password, "abc123");
        // Every login and registration in these tests taps this tick before submitting.
        Device.tap(login, R.id.iv_check);
    }

    @Test
    public void logsInWithPhoneAndPassword() {
        LoginActivity login = openLogin();
        fillLogin(login, "");
        // With an empty phone the login button stays disabled even though password and tick are
        // set.
        assertFalse("no phone, no login", login.findViewById(R.id.login).isEnabled());
        Device.type(login, R.id.user_phone, "13800000001");
        Device.tap(login, R.id.login);
        Device.next(MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(TextUtils.isEmpty(LoginManager.getInstance(login).getAccessToken()));
        // The Backend gives this account, 13800000001, the name asserted here.
        assertEquals("小明", LoginManager.getInstance(login).getZhName());
    }

    @Test
    public void logsInWithImageCaptchaAfterThreeSignIns() throws Exception {
        OkHttpClient http = new OkHttpClient();
        // Three password grants are posted straight to the token endpoint with a fixed
        // X-App-Common uid before the app starts; the test expects the app's own login afterwards
        // to be answered with the image captcha.
        for (int i = 0; i < 3; i++) {
            http.newCall(new Request.Builder().url(Backend.get().url() + "/api/v1/oauth/token")
                    .header("X-App-Common", "uid=0123456789abcdef")
                    .post(new FormBody.Builder().add("grant_type", "password").add("username", "x")
                            .add("password", "y").build()).build()).execute().close();
        }
        LoginActivity login = openLogin();
        fillLogin(login, "13800000001");
        Device.tap(login, R.id.login);
        View captcha = login.findViewById(R.id.captcha_dialog_view);
        Device.waitUntil("captcha dialog", () -> captcha.getVisibility() == View.VISIBLE);

        // The current answer is kept so the refresh after a wrong answer can be detected.
        String first = Backend.get().captchaAnswer();
        Device.type(login, R.id.captcha_text, "0000");
        Device.tap(login, R.id.dialog_positive);
        // A wrong answer must bring three things together: the error toast, a captcha whose answer
        // differs from the first, and an emptied input.
        Device.waitUntil("a new captcha", () -> "验证码错误".equals(Device.lastToast())
                && !first.equals(Backend.get().captchaAnswer())
                && ((TextView) login.findViewById(R.id.captcha_text)).length() == 0);

        Device.type(login, R.id.captcha_text, Backend.get().captchaAnswer());
        Device.tap(login, R.id.dialog_positive);
        Device.waitUntil("login", login::isFinishing);
        assertFalse(TextUtils.isEmpty(LoginManager.getInstance(login).getAccessToken()));
    }

    @Test
    public void showsAgreementAndPrivacyTexts() {
        LoginActivity login = openLogin();
        Device.tap(login, R.id.tv_user_agreement);
        View userDialog = login.findViewById(R.id.dialog_user_agreement);
        Device.waitUntil("user agreement", () -> userDialog.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) userDialog.findViewById(R.id.agreement_text)).getText().toString().contains("用户协议"));
        Device.tap(login, R.id.tv_privacy_agreement);
        View privacyDialog = login.findViewById(R.id.dialog_privacy_agreement);
        Device.waitUntil("privacy", () -> privacyDialog.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) privacyDialog.findViewById(R.id.agreement_text)).getText().toString().contains("隐私政策"));
    }

    @Test
    public void offersAnUpgradeWhenTheServerHasANewerVersion() {
        // Raising the server's version to 1.2.0 makes the upgrade check at login find a newer
        // version and show the dialog.
        Backend.get().upgrade().addProperty("version_str", "1.2.0");
        LoginActivity login = openLogin();
        Device.waitUntil("upgrade dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.tv_dialog_upgrade_title)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_upgrade_positive).performClick();
        // The positive button closes the dialog and leaves the login screen open.
        assertFalse(dialog.isShowing());
        assertFalse(login.isFinishing());
    }

    private VerificationAccountActivity openRegistration(LoginActivity login, String phone) {
        Device.tap(login, R.id.login_register);
        VerificationAccountActivity verify = Device.next(VerificationAccountActivity.class);
        Device.type(verify, R.id.user_phone_number, phone);
        return verify;
    }

    /** Asks for an SMS code; the stand-in hands it back and the screen fills it in. */
    private TextView sendSmsCode(VerificationAccountActivity verify) {
        Device.tap(verify, R.id.get_verification_code);
        TextView code = verify.findViewById(R.id.user_verification_code);
        // The screen fills the code in by itself, so the wait ends once it holds six characters.
        Device.waitUntil("SMS code", () -> code.length() == 6);
        return code;
    }

    /** From the login screen through the SMS code and the invitation code to the password screen. */
    private RegisterAccountActivity verifyForRegistration(String phone) {
        VerificationAccountActivity verify = openRegistration(openLogin(), phone);
        sendSmsCode(verify);
        // The invitation code the Backend accepts; the mismatch check at 436 reuses it.
        Device.type(verify, R.id.user_invitation_code, "SUN2024");
        Device.tap(verify, R.id.iv_check);
        Device.tap(verify, R.id.complete);
        return Device.next(RegisterAccountActivity.class);
    }

    private void setPasswords(RegisterAccountActivity register, String password, String repeat) {
        Device.type(register, R.id.user_setting_password, password);
        Device.type(register, R.id.user_confirm_password, repeat);
        Device.tap(register, R.id.register_button);
    }

    @Test
    public void registersWithSmsCodeInvitationCodeAndPassword() {
        RegisterAccountActivity register = verifyForRegistration("13900000002");
        setPasswords(register, "abc123", "abc124");
        // Mismatched passwords only raise this toast; the matching pair below then proceeds.
        assertEquals("两次密码不一致", Device.lastToast());
        setPasswords(register, "abc123", "abc123");
        Device.next(AddUserinfoActivity.class);
        assertFalse(TextUtils.isEmpty(LoginManager.getInstance(app).getAccessToken()));
        // The school name comes from the account created with the invitation code.
        assertEquals("阳光小学", LoginManager.getInstance(app).getSchoolName());
    }

    @Test
    public void asksForAnImageCaptchaBeforeASecondSmsCode() {
        VerificationAccountActivity verify = openRegistration(openLogin(), "13900000003");
        TextView code = sendSmsCode(verify);
        // Advancing the main looper's clock 61 s runs out the resend countdown that disables the
        // button.
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("the countdown is over", verify.findViewById(R.id.get_verification_code).isEnabled());
        // Clearing the code lets the wait below see it refilled to six characters.
        Device.type(verify, R.id.user_verification_code, "");
        Device.tap(verify, R.id.get_verification_code);
        View captcha = verify.findViewById(R.id.captcha_dialog_view);
        Device.waitUntil("captcha dialog", () -> captcha.getVisibility() == View.VISIBLE);
        Device.type(verify, R.id.captcha_text, Backend.get().captchaAnswer());
        Device.tap(verify, R.id.dialog_positive);
        Device.waitUntil("second SMS code", () -> code.length() == 6);
    }

    @Test
    public void resetsThePasswordOfARegisteredPhone() {
        LoginActivity login = openLogin();
        Device.type(login, R.id.user_phone, "13800000001");
        Device.tap(login, R.id.forget_password);
        VerificationAccountActivity verify = Device.next(VerificationAccountActivity.class);
        // The phone typed on the login screen is carried over to the verification screen.
        assertEquals("13800000001", ((TextView) verify.findViewById(R.id.user_phone_number)).getText().toString());
        sendSmsCode(verify);
        // The reset path needs no invitation code or tick before complete.
        Device.tap(verify, R.id.complete);
        RegisterAccountActivity reset = Device.next(RegisterAccountActivity.class);
        setPasswords(reset, "xyz789", "xyz789");
        Device.next(LoginActivity.class);
        assertEquals("密码已重置，请重新登录", Device.lastToast());
    }

    @Test
    public void addsNameGradeAndClassToANewAccount() {
        setPasswords(verifyForRegistration("13900000004"), "abc123", "abc123");
        AddUserinfoActivity add = Device.next(AddUserinfoActivity.class);
        Device.tap(add, R.id.btn_complete);
        // Completing with an empty name shows an error in the form instead of a toast.
        assertEquals("请输入学生姓名", ((TextView) add.findViewById(R.id.tv_error)).getText().toString());
        Device.type(add, R.id.edt_user_name, "小红");
        Device.tap(add, R.id.ll_grade);
        View gradePicker = add.findViewById(R.id.dialog_grade);
        View gradeWheel = gradePicker.findViewById(R.id.layout_grade);
        // The wheel's centre plus a fifth of its height lands one row below the selected one, for
        // example 250 + 100 = 350 on a 500 px wheel; the assertion below expects the grade this
        // gives.
        float rowBelow = gradeWheel.getHeight() / 2f + gradeWheel.getHeight() / 5f;
        // A down and an up at the same point, 10 ms apart, make a tap rather than a drag.
        gradeWheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, rowBelow, 0));
        gradeWheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, rowBelow, 0));
        gradePicker.findViewById(R.id.btn_complete).performClick();
        assertEquals("二年级1班", ((TextView) add.findViewById(R.id.tv_grade)).getText().toString());
        Device.tap(add, R.id.btn_complete);
        Device.next(MainActivity.class);
        assertTrue(add.isFinishing());
        assertEquals("小红", LoginManager.getInstance(app).getZhName());
        assertEquals("二年级1班", LoginManager.getInstance(app).getNewClassName());
    }

    @Test
    public void logsOutFromTheProfileStep() {
        setPasswords(verifyForRegistration("13900000005"), "abc123", "abc123");
        AddUserinfoActivity add = Device.next(AddUserinfoActivity.class);
        // Back on the profile step opens a dialog, and its negative button logs out.
        Device.tap(add, R.id.back_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_negative).performClick();
        Device.next(LoginActivity.class);
        // The tokens are cleared some time after the screen changes, so the test polls.
        Device.waitUntil("tokens cleared", () -> TextUtils.isEmpty(LoginManager.getInstance(app).getAccessToken()));
        assertTrue(add.isFinishing());
    }

    @Test
    public void aRefusedTokenShowsTheExpiredDialogThenTheLoginScreen() {
        setPasswords(verifyForRegistration("13900000006"), "abc123", "abc123");
        AddUserinfoActivity add = Device.next(AddUserinfoActivity.class);
        // Resetting the Backend wipes its state, so the token the app holds is refused on the next
        // request.
        Backend.get().reset();
        Device.type(add, R.id.edt_user_name, "小刚");
        Device.tap(add, R.id.ll_grade);
        // The grade picker is confirmed with whatever row is selected, since only the refused
        // request matters here.
        add.findViewById(R.id.dialog_grade).findViewById(R.id.btn_complete).performClick();
        Device.tap(add, R.id.btn_complete);
        Device.waitUntil("expired dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.notice_token_error),
                ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString());
        // The neutral button of the expired dialog must lead to the login screen.
        dialog.findViewById(R.id.btn_dialog_neutral).performClick();
        Device.next(LoginActivity.class);
    }

    @Test
    public void checksPhonePasswordAndCodesBeforeAndAfterSending() {
        LoginActivity login = openLogin();
        // A letter in the phone fails the format check.
        fillLogin(login, "1380000000a");
        Device.tap(login, R.id.login);
        assertEquals("请输入正确的手机号", Device.lastToast());
        // Twelve digits is one too many; the same toast is expected.
        Device.type(login, R.id.user_phone, "138000000012");
        Device.tap(login, R.id.login);
        assertEquals("请输入正确的手机号", Device.lastToast());
        Device.type(login, R.id.user_phone, "13800000001");
        // Five characters falls below the six-character minimum.
        Device.type(login, R.id.user_password, "abc12");
        Device.tap(login, R.id.login);
        assertEquals("密码为6到20位", Device.lastToast());

        VerificationAccountActivity verify = openRegistration(login, "13900000007");
        // A code of the right length passes the local checks, so the refusal must come from the
        // server, and complete must be enabled again afterwards.
        Device.type(verify, R.id.user_verification_code, "000000");
        Device.type(verify, R.id.user_invitation_code, "SUN2024");
        Device.tap(verify, R.id.iv_check);
        Device.tap(verify, R.id.complete);
        Device.waitUntil("the server's answer", () -> "短信验证码错误".equals(Device.lastToast()));
        assertTrue(verify.findViewById(R.id.complete).isEnabled());
    }

    @Test
    public void refusesPasswordsOfOneKindOfCharacter() {
        RegisterAccountActivity register = verifyForRegistration("13900000008");
        // All digits and then all letters are both refused, and no token is issued.
        setPasswords(register, "123456", "123456");
        assertEquals("密码格式错误", Device.lastToast());
        setPasswords(register, "abcdef", "abcdef");
        assertEquals("密码格式错误", Device.lastToast());
        assertTrue(TextUtils.isEmpty(LoginManager.getInstance(app).getAccessToken()));
    }
}

/*
 * Final step of phone sign-up or password reset: the user types a new password twice, and
 * entryType from the intent decides which request is sent, 0 for registration and any other value
 * for reset. The phone, verification code and invitation code come from the intent. The passwords
 * are checked locally, then the phone and both passwords are encrypted with the embedded RSA
 * public key before sending. A successful registration stores tokens, user info and cookies and
 * opens the user-info page, while a successful reset returns to login. Root layout callbacks
 * shrink the scroll area and hide the title while the soft keyboard is up, and the destroyed flag
 * keeps late network callbacks away from a finished screen.
 */
package com.cyvonex.app_school.framework;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.common.crypto.RsaUtils;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.base.SuperActivity;
import com.cyvonex.app_school.bean.Account;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.Login;
import com.cyvonex.app_school.bean.PhoneCaptcha;
import com.cyvonex.app_school.bean.RegisterInfo;
import com.cyvonex.app_school.bean.ResetPwdInfo;
import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.cookies.CookieHelper;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.api.AccountApi;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.GsonHolder;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.view.ClearEditText;
import com.cyvonex.app_school.view.RegisterAgreementDialogView;
import com.cyvonex.app_school.view.RelativeLayoutView;
import com.cyvonex.sensors.SensorsDataUtils;
import com.cyvonex.video.VideoPlayerView;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/user/register", extras = 8 | 0x10)
public class RegisterAccountActivity extends SuperActivity implements View.OnClickListener {
    // RSA public key used to encrypt the phone number and passwords before sending
    private static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv7GALkOHJSAJmGlqlOpZ\ntPA5wPoXsz+N46ipRBR/nQqzJCkFrRfVGq0nTWG7BIOdw2nE+XG4K1t1TwPGxcVp\ngqZ5N5oX4EXleElVbZA/t7B+mM4yZlDcYWskM/GiUmxFA8yIUa1rYIXDhN7Nuy2T\nJxB4DzqOwNp+kd8LMn4+BuYmnxPDKM1Wq0+djvKgySVdZzORB79lu6LSeV+EUNeX\nP1NajoE4EohZFo+MAa4VvfPEC38o+x0WJugrUlXBw7AYPcBTx/YF4UCb8RQ5Gjd2\nmBVwAsF8PoLJ2OYLqhZkjEsf0/h80g+L8QoXr+MhHDecVod1Y8Ol/4fQ3ehMMSoR\nGwIDAQAB";

    private ScrollView scrollLayout;
    private TextView titleView;

    private ClearEditText passwordEdit;
    private ClearEditText confirmPasswordEdit;
    private Button registerButton;
    private ImageView passwordImage;
    private ImageView confirmPasswordImage;
    private RegisterAgreementDialogView agreementView;

    /**
     * Starts true so the first layout pass with no keyboard shows the title and applies the 92dp
     * top margin in adjustLayoutForKeyboard.
     */
    private boolean titleHidden = true;
    /**
     * Not the keyboard's own size: isKeyboardShown stores screen height minus the part of the root
     * hidden below the visible frame, and adjustLayoutForKeyboard uses that room as the scroll
     * area's height.
     */
    private int keyboardHeight;
    /**
     * Cleared in onCreate and set in onDestroy. Every network callback checks it before touching
     * views or showing toasts.
     */
    private boolean destroyed;
    /**
     * Last height given to the scroll area while the keyboard is up, or 0 after the title layout
     * is restored. It is compared with keyboardHeight to skip applying the same height again.
     */
    private int layoutTopMargin;

    /**
     * Package-private so the generated injector in this package can assign it from the intent
     * extra.
     */
    String phone;

    String verifyCode;

    String invitationCode;

    /**
     * 0 sends a registration in onClick and any other value sends a password reset. The injector
     * falls back to 0 when the extra is missing.
     */
    int entryType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_student_info);
        destroyed = false;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with trackExit in onPause, so each visible period of the page is reported
        // separately.
        PageViewTracker.trackEnter("register_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("register_view");
    }

    @Override
    public void onRetry() {

    }

    private RelativeLayoutView rootLayout2;
    private LinearLayout studentInfoLayout;

    /**
     * Must run after setContentView, since every lookup reads that layout. initListeners is called
     * last because its listeners use the fields bound here.
     */
    private void initViews() {
        rootLayout2 = (RelativeLayoutView) findViewById(R.id.root);

        scrollLayout = (ScrollView) findViewById(R.id.student_info_scroll_layout);

        titleView = (TextView) findViewById(R.id.student_info_title);

        studentInfoLayout = (LinearLayout) findViewById(R.id.student_info_layout);
        // A tap on the form background reaches onClick, which dismisses the keyboard.
        studentInfoLayout.setOnClickListener(this);

        // Each layout change of the root re-runs the keyboard check, so the scroll area follows
        // the keyboard as it opens and closes.
        rootLayout2.setSoftKeyboardListener(new RelativeLayoutView.SoftKeyboardListener() {
            @Override
            public void onLayoutChanged() {
                RegisterAccountActivity.this.adjustLayoutForKeyboard(rootLayout2);
            }
        });

        passwordEdit = (ClearEditText) findViewById(R.id.user_setting_password);
        confirmPasswordEdit = (ClearEditText) findViewById(R.id.user_confirm_password);
        registerButton = (Button) findViewById(R.id.register_button);

        passwordImage = (ImageView) findViewById(R.id.user_setting_password_image);
        confirmPasswordImage = (ImageView) findViewById(R.id.user_confirm_password_image);

        // Full-size agreement overlay, added to the header container and hidden at start.
        agreementView = new RegisterAgreementDialogView(this);
        agreementView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addHeadViewLast(agreementView, layoutParams);

        // Stays disabled until a state listener sees both fields filled and text being entered.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(this);
        initHeadBackButton();
        // Back first closes an open keyboard; only a press with the keyboard already gone leaves
        // the screen.
        setHeadBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isKeyboardShown(rootLayout2)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootLayout2.getWindowToken(), 0); //强制隐藏键盘
                } else {
                    finish();
                }
            }
        });
        initListeners();
    }

    /**
     * Both password fields share one enable rule. The button turns orange and enabled only when
     * both trimmed fields are non-empty and the field reporting the change is in the inputting
     * state; any other state turns it grey and disabled.
     */
    private void initListeners() {

        // 输入框状态
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordImage.setImageResource(R.drawable.icon_lock_edit);
                } else {
                    passwordImage.setImageResource(R.drawable.icon_lock_normal);
                }
            }
        });
        passwordEdit.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
            @Override
            public void onStateChanged(int state) {
                // For example, "abc123" in the first field with an empty confirm field keeps the
                // button grey whatever the reported state is.
                if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())
                        || TextUtils.isEmpty(confirmPasswordEdit.getText().toString().trim())
                        || state != ClearEditText.EDITTEXT_STATE_INPUTTING) {
                    registerButton.setBackgroundResource(R.drawable.big_gray_button);
                    registerButton.setEnabled(false);
                } else {
                    registerButton.setBackgroundResource(R.drawable.big_orange_button_selector);
                    registerButton.setEnabled(true);
                }
            }
        });

        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    confirmPasswordImage.setImageResource(R.drawable.icon_lock_edit);
                } else {
                    confirmPasswordImage.setImageResource(R.drawable.icon_lock_normal);
                }
            }
        });
        confirmPasswordEdit.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (TextUtils.isEmpty(passwordEdit.getText().toString().trim())
                        || TextUtils.isEmpty(confirmPasswordEdit.getText().toString().trim())
                        || state != ClearEditText.EDITTEXT_STATE_INPUTTING) {
                    registerButton.setBackgroundResource(R.drawable.big_gray_button);
                    registerButton.setEnabled(false);
                } else {
                    registerButton.setBackgroundResource(R.drawable.big_orange_button_selector);
                    registerButton.setEnabled(true);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.student_info_layout: {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout2.getWindowToken(), 0); //强制隐藏键盘
            }
            break;
            case R.id.register_button: {
                registerButton.setEnabled(false);// 防重复点击
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout2.getWindowToken(), 0); //强制隐藏键盘

                // The click is tracked before validation, so attempts that fail the local checks
                // are counted too.
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_zhuce_click"));
                if (0 == entryType) {
                    submitRegister();
                } else {
                    submitResetPassword();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * If validateInputs fails, the button that onClick disabled is re-enabled at once. Otherwise
     * loading is shown and the request is sent, and the button stays disabled until one of the
     * callbacks below re-enables it.
     */
    private void submitRegister() {
        if (validateInputs()) {
            startLoading();
            registerButton.setEnabled(false);
            RegisterInfo info = new RegisterInfo();
            info.setVerifyCode(verifyCode);
            // The mobile number and both passwords are encrypted with the same public key. The
            // verification and invitation codes go as plain text.
            info.setMobile(RsaUtils.encryptStringByPublicKey(phone, RSA_PUBLIC_KEY));
            info.setInvitationCode(invitationCode);
            info.setPassword(RsaUtils.encryptStringByPublicKey(passwordEdit.getText().toString().trim(), RSA_PUBLIC_KEY));
            info.setPasswordRepeat(RsaUtils.encryptStringByPublicKey(confirmPasswordEdit.getText().toString().trim(), RSA_PUBLIC_KEY));
            addSubscription(ApiClient.getClient(false).create(AccountApi.class)
                    .registerAccount("f33v0882BP885h540p2U70008f66u9", info)
                    .subscribe(new ApiSubscriber(false) {

                        // Not an override; onSuccess calls it. It marks the user protocol as shown
                        // and restores the button and content. Only when an Account came back does
                        // it store the session, open the add-user-info page with from=1 and mark
                        // the login, so a null account leaves the user on this screen.
                        public void onRegisterSuccess(Account account) {
                            if (!destroyed) {
                                SpHelper.putBoolean2(AppPreferences.getInstance(RegisterAccountActivity.this).hasShownUserProtocol, true);

                                registerButton.setEnabled(true);
                                showContent();

                                if (null != account) {
                                    // Saved before navigating, so the tokens and user info are
                                    // already stored when the next page opens.
                                    saveLoginInfo(account);

                                    // 去填写用户信息
                                    RouterManager.getInstance().buildPostcard("/user/addUserInfo")
                                            .withInt("from", 1)
                                            .navigation();

                                    LoginManager.getInstance(RegisterAccountActivity.this).markLoggedIn();
                                }
                            }
                        }

                        @Override
                        public void onSuccess(Object o) {
                            // The cast assumes the registration response body is an Account.
                            onRegisterSuccess((Account) o);
                        }

                        @Override
                        public boolean onApiError(int code, ErrorMessage message) {
                            // A code of -1 is handled as a network failure and shows the generic
                            // network message instead of the server text.
                            if (message.getCode() == -1) {
                                onRegisterNetworkError();
                            } else {
                                showRegisterError(message.getCode(), message.getErrmsg());
                            }
                            return true;
                        }

                        @Override
                        public boolean onOtherError(Throwable error) {
                            onRegisterNetworkError();
                            return true;
                        }
                    }));
        } else {
            registerButton.setEnabled(true);
        }
    }

    /**
     * Shared by the -1 API error and transport failures, and does nothing after onDestroy.
     */
    private void onRegisterNetworkError() {
        if (!destroyed) {
            registerButton.setEnabled(true);
            showContent();
            ToastUtil.show(this, getString(R.string.network_error));
        }
    }

    /**
     * Falls back to the default error string when the server message is null or empty.
     */
    private void showRegisterError(int code, String errMsg) {
        if (!destroyed) {
            registerButton.setEnabled(true);
            showContent();
            if (TextUtils.isEmpty(errMsg)) {
                errMsg = getString(R.string.error_msg_default);
            }
            ToastUtil.show(this, errMsg);
        }
    }

    /**
     * The Account holds token and student as JSON strings. The token is parsed into Login, its
     * access and refresh tokens go to LoginManager and ApiClient, and cookies are written. The
     * student string becomes UserInfo, whose id is registered as the analytics super property
     * app_kid_id.
     */
    private void saveLoginInfo(Account account) {
        Login token = GsonHolder.getGson().fromJson(account.getToken(), Login.class);
        LoginManager.getInstance(this).setAccessToken(token.getAccess_token());
        LoginManager.getInstance(this).setRefreshToken(token.getRefresh_token());

        ApiClient.login(token.getAccess_token(), token.getRefresh_token());
        CookieHelper.getInstance(BaseApplication.getInstance()).writeCookies();

        UserInfo userInfo = GsonHolder.getGson().fromJson(account.getStudent(), UserInfo.class);
        LoginManager.getInstance(this).saveUserInfo(userInfo);
        // A null or empty phone is stored as an empty account name rather than null.
        if (!TextUtils.isEmpty(phone)) {
            LoginManager.getInstance(this).setUserAccount(phone);
        } else {
            LoginManager.getInstance(this).setUserAccount("");
        }

        JSONObject superPropertiesJson = new JSONObject();
        try {
            superPropertiesJson.put("app_kid_id", userInfo.getId());
        } catch (JSONException e) {
        }
        SensorsDataUtils.registerSuperProperties(this, superPropertiesJson);
        // The success event fires only after the session and the analytics property are set.
        TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_zhuce_success"));
    }

    /**
     * Checks run in order and only the first failure is shown: empty password, empty confirmation,
     * bad format, then mismatch. Both values are trimmed, so "  ab12  " becomes "ab12", four
     * characters, and fails the format check.
     */
    private boolean validateInputs() {
        String password = passwordEdit.getText().toString().trim();
        String passwordConfirm = confirmPasswordEdit.getText().toString().trim();
        boolean result = true;

        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(this, "请设置密码");
            result = false;
        } else if (TextUtils.isEmpty(passwordConfirm)) {
            ToastUtil.show(this, "请确认密码");
            result = false;
        } else if (!isPasswordValid(password)) {
            ToastUtil.show(this, "密码格式错误");
            result = false;
        } else if (!password.equals(passwordConfirm)) {
            ToastUtil.show(this, "两次密码不一致");
            result = false;
        }
        return result;
    }

    /**
     * The lookaheads reject a password made only of digits, only of lowercase letters, only of
     * uppercase letters, or only of other characters, and the whole must be 6 to 20 characters
     * long. "123456" and "abcdef" fail, "Ab!" is too short, and "abc123" and "Ab!def" pass.
     */
    private boolean isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        } else {
            String ps_reg = "^(?![\\d]+$)(?![a-z]+$)(?![A-Z]+$)(?![^\\da-zA-Z]+$).{6,20}$";
            return Pattern.matches(ps_reg, password);
        }
    }

    private void setKeyboardHeight(int height) {
        keyboardHeight = height;
    }

    /**
     * Measures how much of the root's bottom lies below the visible window frame, and reports the
     * keyboard as shown when that exceeds a third of the screen height. Example: screen 1920, root
     * bottom 1920 and visible bottom 1100 give 820, which is more than 640, so it is shown and
     * keyboardHeight becomes 1920 - 820 = 1100. The field is updated on every call, including
     * calls from the back button.
     */
    private boolean isKeyboardShown(View rootView) {
        final int dm_h = getResources().getDisplayMetrics().heightPixels;
        int softKeyboardHeight = dm_h / 3;

        final Rect rectangle = new Rect();
        int rootViewBottom = rootView.getBottom();
        rootView.getWindowVisibleDisplayFrame(rectangle);
        int keyboardHeight = rootViewBottom - rectangle.bottom;
        setKeyboardHeight(dm_h - keyboardHeight);
        return keyboardHeight > softKeyboardHeight;
    }

    /**
     * With the keyboard up, the title is hidden and the scroll area gets keyboardHeight as its
     * fixed height, but only when that differs from the last value applied, so the relayout that
     * setLayoutParams starts does not apply it again. With the keyboard down, the title returns
     * and the scroll area fills the parent below a 92dp top margin, once per hide because of
     * titleHidden.
     */
    private void adjustLayoutForKeyboard(View rootView) {
        // New params on each call, so each branch changes only the height or only the top margin
        // it needs.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (isKeyboardShown(rootView)) {
            if (layoutTopMargin != keyboardHeight) {
                titleView.setVisibility(View.GONE);
                param.height = keyboardHeight;
                layoutTopMargin = keyboardHeight;
                scrollLayout.setLayoutParams(param);
                titleHidden = true;
            }
        } else {
            if (titleHidden) {
                titleView.setVisibility(View.VISIBLE);
                param.topMargin = VideoPlayerView.dipToPx(this, 92.0F);
                scrollLayout.setLayoutParams(param);
                layoutTopMargin = 0;
                titleHidden = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super, so any callback arriving later sees the screen as gone.
        destroyed = true;
    }

    @Override
    public void onTokenValid() {
        finish();
    }


    /**
     * Same validation and encryption as registration, but no invitation code is sent. Success
     * shows a toast, finishes this screen and opens login. An API error shows the server message
     * or the default, and code -1 gets no special case here. A transport failure shows the network
     * message. All of these are skipped after onDestroy.
     */
    private void submitResetPassword() {
        if (validateInputs()) {
            startLoading();
            registerButton.setEnabled(false);

            ResetPwdInfo resetInfo = new ResetPwdInfo();
            resetInfo.setMobile(RsaUtils.encryptStringByPublicKey(phone, RSA_PUBLIC_KEY));
            resetInfo.setPassword(RsaUtils.encryptStringByPublicKey(passwordEdit.getText().toString().trim(), RSA_PUBLIC_KEY));
            resetInfo.setPasswordRepeat(RsaUtils.encryptStringByPublicKey(confirmPasswordEdit.getText().toString().trim(), RSA_PUBLIC_KEY));
            resetInfo.setVerifyCode(verifyCode);
            addSubscription(ApiClient.getClient(false).create(AccountApi.class)
                    .resetPassword("f33v0882BP885h540p2U70008f66u9", resetInfo)
                    .subscribe(new ApiSubscriber(false) {

                        public void onResetSuccess(PhoneCaptcha phoneCaptcha) {
                            if (!destroyed) {
                                registerButton.setEnabled(true);
                                showContent();
                                ToastUtil.show(RegisterAccountActivity.this, getString(R.string.reset_password_success));

                                // finish comes first, so this screen is already closing when login
                                // opens.
                                finish();
                                RouterManager.getInstance().buildPostcard("/user/login").navigation();
                            }
                        }

                        @Override
                        public void onSuccess(Object o) {
                            // The cast assumes the reset response body is a PhoneCaptcha.
                            onResetSuccess((PhoneCaptcha) o);
                        }

                        @Override
                        public boolean onApiError(int code, ErrorMessage message) {
                            if (!destroyed) {
                                String errMsg = message.getErrmsg();
                                registerButton.setEnabled(true);
                                showContent();
                                if (TextUtils.isEmpty(errMsg)) {
                                    errMsg = getString(R.string.error_msg_default);
                                }
                                ToastUtil.show(RegisterAccountActivity.this, errMsg);
                            }
                            return true;
                        }

                        @Override
                        public boolean onOtherError(Throwable error) {
                            if (!destroyed) {
                                registerButton.setEnabled(true);
                                showContent();
                                ToastUtil.show(RegisterAccountActivity.this, getString(R.string.network_error));
                            }
                            return true;
                        }
                    }));
        } else {
            registerButton.setEnabled(true);
        }
    }

}

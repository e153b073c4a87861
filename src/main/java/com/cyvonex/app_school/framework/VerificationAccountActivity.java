/*
 * A screen that checks a phone number by SMS code before passing the user on to the
 * "/user/register" route, in one of two modes chosen by entryType. Invitation mode also needs an
 * invitation code and a ticked agreement; SMS mode hides those rows and uses the reset captcha and
 * verify calls. Pressing the get-code button posts the number, and depending on the server's error
 * code a captcha dialog is loaded, whose answer is resent with the secret from the captcha
 * response header. A successful send starts a handler-driven 60 second countdown that stops on
 * pause and restarts on resume. Network callbacks check the destroyed flag before touching views,
 * and keyboard visibility, measured from the root's visible frame, resizes the scroll area.
 */
package com.cyvonex.app_school.framework;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.common.crypto.RsaUtils;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.SuperActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.ImageCaptcha;
import com.cyvonex.app_school.bean.InvitationCodeVerifyInfo;
import com.cyvonex.app_school.bean.PhoneCaptcha;
import com.cyvonex.app_school.bean.SmsCodeVerifyInfo;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.AccountApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.ad.JsonBuilder;
import com.cyvonex.app_school.ad.NumberUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.view.CaptchaDialogView;
import com.cyvonex.app_school.view.ClearEditText;
import com.cyvonex.app_school.view.RegisterAgreementDialogView;
import com.cyvonex.app_school.view.RelativeLayoutView;
import com.cyvonex.config.Logger;

import java.io.IOException;

/**
 * Reached through this router path. The companion injector fills entryType and userPhoneNumber
 * from Intent extras of those names.
 */
@Route(path = "/user/verifcationAccount", extras = 8 | 0x10)
public class VerificationAccountActivity extends SuperActivity implements View.OnClickListener {

    /**
     * Root view. Its soft-keyboard callback drives adjustScrollLayout, and its window token is
     * used each time the keyboard is hidden.
     */
    private RelativeLayoutView rootLayout3;
    private ClearEditText phoneEditText;
    private ClearEditText verificationCodeEditText;
    private ClearEditText invitationCodeEditText;
    private ImageView agreementCheck;
    private Button completeButton;
    private Button getCodeButton;
    private ImageView phoneImage;
    private ImageView verificationCodeImage;
    private ImageView invitationCodeImage;
    private View loadingLayout;
    /**
     * Secret read from the X-Captcha-Secret header of the latest captcha response. It is replaced
     * whenever a new image loads and is sent back with the typed answer when the captcha dialog is
     * submitted.
     */
    private String secretKey;
    private View userAgreementView;
    private View privacyAgreementView;
    /**
     * Full-screen overlays added in initViews. They stay GONE until an agreement text download
     * returns a non-empty body.
     */
    private RegisterAgreementDialogView userAgreementDialog;
    private RegisterAgreementDialogView privacyAgreementDialog;
    private ScrollView scrollLayout;
    /**
     * The scroll view's params as inflated, captured before any resize so that closing the
     * keyboard can restore them.
     */
    private RelativeLayout.LayoutParams originalLayoutParams;
    /**
     * Height last applied to the scroll view while the keyboard was open. It is reset to 0 on
     * restore, so the next opening always applies a height.
     */
    private int lastHeight;
    /**
     * Written by isKeyboardShowing as screen height minus the covered part, so it holds the height
     * left above the keyboard; adjustScrollLayout applies that value to the scroll view.
     */
    private int keyboardHeight;
    private LinearLayout accountLayout;
    /**
     * Created in onCreate on the main thread; it runs the countdown ticks.
     */
    private Handler handler;
    /**
     * Recreated by startCountdown on each successful send; onResume reposts whichever instance is
     * current.
     */
    private Runnable countdownRunnable;
    /**
     * Tick period in ms. With four ticks a second, the shown seconds change at most a quarter
     * second after the real boundary.
     */
    private long countdownInterval = 250L;
    /**
     * Set in onDestroy. The network callbacks and the countdown tick check it, so they neither
     * touch views nor reschedule once the activity is gone.
     */
    private boolean destroyed;
    private String logTag = VerificationAccountActivity.class.getSimpleName();
    private CaptchaDialogView captchaDialog;
    /**
     * Countdown states. ACTIVE keeps the tick rescheduling and PAUSED stops it at the next tick;
     * IDLE is only the starting value.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_ACTIVE = 1;
    private final int STATE_PAUSED = 2;
    private int countdownState = STATE_IDLE;
    /**
     * uptimeMillis of the last successful code send, or -1 before any. The countdown measures its
     * 60 s from this value rather than by counting ticks.
     */
    private long lastCaptchaTime = -1L;
    /**
     * True while the scroll view may hold a keyboard-sized height. It starts true, so the first
     * layout pass with the keyboard closed reapplies originalLayoutParams once.
     */
    private boolean layoutAdjusted = true;
    /**
     * True while the button shows remaining seconds. It keeps the phone field's listener from
     * re-enabling the get-code button in the middle of a countdown.
     */
    private boolean countingDown = false;
    public static String ENTRY_TYPE_KEY = "entry_type";
    public static String USER_NAME_KEY = "user_name";
    public static String USER_INVITATION_CODE_KEY = "user_invitationCode";
    public static String USER_PHONE_NUMBER_KEY = "user_phone_number";

    private View invitationLayout;

    private View leftLayout;

    private View agreementLayout;//协议
    /**
     * Values of entryType: 0 is invitation mode and 1 is SMS mode. The same numbers are passed on
     * to "/user/register" after success.
     */
    public static int ENTRY_INVITATION = 0;
    public static int ENTRY_SMS = 1;

    /**
     * Injected from the "entryType" extra; invitation mode (0) applies when the extra is absent.
     */
    int entryType;

    /**
     * Injected from the "userPhoneNumber" extra and prefilled into the phone field. It is null
     * when the extra is absent.
     */
    String userPhoneNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_accout);
        handler = new Handler();
        destroyed = false;
        // initViews reads entryType to hide rows, so the injected extras must already be in place
        // by the time onCreate runs.
        initViews();
    }

    @Override
    public void onRetry() {
    }


    private void initViews() {
        rootLayout3 = findViewById(R.id.root);
        scrollLayout = findViewById(R.id.account_scroll_layout);
        // Taken before any keyboard resize, so the restore in adjustScrollLayout returns the
        // scroll view to its inflated size.
        originalLayoutParams = (RelativeLayout.LayoutParams) scrollLayout.getLayoutParams();
        accountLayout = findViewById(R.id.account_layout);
        // On each root layout change, adjustScrollLayout measures the keyboard again and resizes
        // the scroll view if needed.
        rootLayout3.setSoftKeyboardListener(new RelativeLayoutView.SoftKeyboardListener() {
            @Override
            public void onLayoutChanged() {
                adjustScrollLayout(rootLayout3);
            }
        });
        accountLayout.setOnClickListener(this);
        phoneEditText = findViewById(R.id.user_phone_number);
        verificationCodeEditText = findViewById(R.id.user_verification_code);
        invitationCodeEditText = findViewById(R.id.user_invitation_code);
        agreementCheck = findViewById(R.id.iv_check);
        completeButton = findViewById(R.id.complete);
        getCodeButton = findViewById(R.id.get_verification_code);
        phoneImage = findViewById(R.id.user_phone_image);
        verificationCodeImage = findViewById(R.id.user_verification_code_image);
        invitationCodeImage = findViewById(R.id.user_invitation_code_image);
        captchaDialog = findViewById(R.id.captcha_dialog_view);
        loadingLayout = findViewById(R.id.loading_layout);
        leftLayout = findViewById(R.id.layout_left);
        invitationLayout = findViewById(R.id.layout_invitation);
        agreementLayout = findViewById(R.id.layout_agreement);

        userAgreementView = findViewById(R.id.tv_user_agreement);
        privacyAgreementView = findViewById(R.id.tv_privacy_agreement);
        // Both agreement overlays share one MATCH_PARENT params object and are added through
        // addHeadViewLast, starting hidden.
        userAgreementDialog = new RegisterAgreementDialogView(this);
        userAgreementDialog.setVisibility(View.GONE);
        RelativeLayout.LayoutParams agreementLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addHeadViewLast(userAgreementDialog, agreementLayoutParams);
        privacyAgreementDialog = new RegisterAgreementDialogView(this);
        privacyAgreementDialog.setVisibility(View.GONE);
        addHeadViewLast(privacyAgreementDialog, agreementLayoutParams);

        // Both buttons start disabled. Only the text-state listeners, the agreement toggle and the
        // countdown end enable them later.
        completeButton.setEnabled(false);
        getCodeButton.setEnabled(false);
        agreementCheck.setOnClickListener(this);
        completeButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        userAgreementView.setOnClickListener(this);
        privacyAgreementView.setOnClickListener(this);
        // SMS mode hides the invitation row, the agreement row and the left panel, so completing
        // there needs only a phone number and a code.
        if (entryType == ENTRY_SMS) {
            invitationLayout.setVisibility(View.GONE);
            agreementLayout.setVisibility(View.GONE);
            leftLayout.setVisibility(View.GONE);
            rootLayout3.setBackgroundResource(R.drawable.default_background_img_1);
        }
        initListeners();
    }

    private void initListeners() {
        // The focus listeners on the three fields only swap each field's icon between its edit and
        // normal image.
        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneImage.setImageResource(R.drawable.icon_phone_edit);
                } else {
                    phoneImage.setImageResource(R.drawable.icon_phone_normal);
                }
            }
        });
        // The phone listener drives both buttons. Complete is enabled only when phone and code are
        // non-empty, the reported state is EDITTEXT_STATE_INPUTTING, and either the mode is SMS or
        // the invitation code is non-empty with the agreement ticked. For example, in SMS mode
        // with phone and code filled and state inputting, the button turns orange and enabled.
        phoneEditText.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim())
                        && !TextUtils.isEmpty(verificationCodeEditText.getText().toString().trim())
                        && (entryType == ENTRY_SMS ||
                        (!TextUtils.isEmpty(invitationCodeEditText.getText().toString().trim()) && agreementCheck.isSelected())) &&
                        state == ClearEditText.EDITTEXT_STATE_INPUTTING) {
                    completeButton.setBackgroundResource(R.drawable.big_orange_button_selector);
                    completeButton.setEnabled(true);
                } else {
                    completeButton.setBackgroundResource(R.drawable.big_gray_button);
                    completeButton.setEnabled(false);
                }
                // Left alone during a countdown so the button keeps its disabled seconds label.
                // updateCountdown re-evaluates it when the minute ends.
                if (!countingDown) {
                    if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim()) && state == ClearEditText.EDITTEXT_STATE_INPUTTING) {
                        getCodeButton.setBackgroundResource(R.drawable.small_orange_button_1_selector);
                        getCodeButton.setEnabled(true);
                    } else {
                        getCodeButton.setBackgroundResource(R.drawable.small_gray_button_normal_1);
                        getCodeButton.setEnabled(false);
                    }
                }
            }
        });
        verificationCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    verificationCodeImage.setImageResource(R.drawable.icon_verification_code_edit);
                } else {
                    verificationCodeImage.setImageResource(R.drawable.icon_verification_code_normal);
                }
            }
        });
        // Same completion rule as the phone listener. The get-code button is not touched here
        // because its state depends only on the phone field.
        verificationCodeEditText.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim())
                        && !TextUtils.isEmpty(verificationCodeEditText.getText().toString().trim())
                        && (entryType == ENTRY_SMS || (!TextUtils.isEmpty(invitationCodeEditText.getText().toString().trim()) && agreementCheck.isSelected())) &&
                        state == ClearEditText.EDITTEXT_STATE_INPUTTING) {
                    completeButton.setBackgroundResource(R.drawable.big_orange_button_selector);
                    completeButton.setEnabled(true);
                } else {
                    completeButton.setBackgroundResource(R.drawable.big_gray_button);
                    completeButton.setEnabled(false);
                }
            }
        });
        invitationCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    invitationCodeImage.setImageResource(R.drawable.icon_invitation_code_edit);
                } else {
                    invitationCodeImage.setImageResource(R.drawable.icon_invitation_code_normal);
                }
            }
        });
        // Same rule again. A change to the completion condition has to be made in all three
        // listeners and in the agreement toggle in onClick.
        invitationCodeEditText.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim())
                        && !TextUtils.isEmpty(verificationCodeEditText.getText().toString().trim())
                        && (entryType == ENTRY_SMS || (!TextUtils.isEmpty(invitationCodeEditText.getText().toString().trim()) && agreementCheck.isSelected())) &&
                        state == ClearEditText.EDITTEXT_STATE_INPUTTING) {
                    completeButton.setBackgroundResource(R.drawable.big_orange_button_selector);
                    completeButton.setEnabled(true);
                } else {
                    completeButton.setBackgroundResource(R.drawable.big_gray_button);
                    completeButton.setEnabled(false);
                }
            }
        });
        // The prefill runs after the listeners are attached. A present number puts the cursor at
        // its end; a null or empty number skips setSelection, since TextUtils.isEmpty treats null
        // as empty.
        phoneEditText.setText(userPhoneNumber);
        if (!TextUtils.isEmpty(userPhoneNumber)) {
            phoneEditText.setSelection(userPhoneNumber.length());
        }
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = null;
        switch (v.getId()) {
            case R.id.iv_check:
                // Flips the tick, then recomputes the complete button from the three fields. This
                // copy of the rule has no state or entryType test.
                agreementCheck.setSelected(!agreementCheck.isSelected());
                if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim()) &&
                        !TextUtils.isEmpty(verificationCodeEditText.getText().toString().trim()) &&
                        !TextUtils.isEmpty(invitationCodeEditText.getText().toString().trim()) &&
                        agreementCheck.isSelected()) {
                    completeButton.setBackgroundResource(R.drawable.big_orange_button_selector);
                    completeButton.setEnabled(true);
                } else {
                    completeButton.setBackgroundResource(R.drawable.big_gray_button);
                    completeButton.setEnabled(false);
                }
                break;
            case R.id.complete:
                // Each mode calls its own verify request. The keyboard is hidden afterwards
                // whether or not the input passed checkInput.
                if (entryType == ENTRY_INVITATION) {
                    submitInvitationRegister();
                } else if (entryType == ENTRY_SMS) {
                    submitSmsRegister();
                }
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout3.getWindowToken(), 0);
                break;
            case R.id.account_layout:
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout3.getWindowToken(), 0);
                break;
            case R.id.get_verification_code:
                if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim())) {
                    // The first send carries an empty secret and code, so buildRequestBody sends
                    // only the mobile field. A captcha is fetched only if the server's error code
                    // asks for one (see handlePhoneCaptchaError).
                    sendSmsCode(phoneEditText.getText().toString().trim(), "", "");
                }
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout3.getWindowToken(), 0);
                break;
            case R.id.tv_user_agreement:
                // The loading overlay is shown before the request, and each callback path that
                // runs while the activity is alive hides it again.
                loadingLayout.setVisibility(View.VISIBLE);
                requestUserAgreement();
                break;
            case R.id.tv_privacy_agreement:
                loadingLayout.setVisibility(View.VISIBLE);
                requestPrivacyAgreement();
                break;
        }
    }

    /**
     * Downloads the user agreement text and shows it in its overlay. An empty body, an API error
     * or any other error shows the network-error toast instead.
     */
    public void requestUserAgreement() {
        addSubscription(ApiClient.getClient(false).create(AccountApi.class).getRegisterArguments()
                .subscribe(new ApiSubscriber<Response<ResponseBody>>(false) {

                    @Override
                    public void onSuccess(Response<ResponseBody> data) {
                        onAgreementResponse(data);
                    }

                    @Override
                    public boolean onApiError(int errorCode, ErrorMessage err) {
                        if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                        }
                        return true;
                    }

                    public void onAgreementResponse(Response<ResponseBody> response) {
                        if (!destroyed) {
                            String agreement = "";
                            try {
                                // If reading the body throws, the text stays empty and the toast
                                // branch below runs.
                                agreement = response.body().string();
                            } catch (IOException e) {
                            }
                            loadingLayout.setVisibility(View.GONE);
                            if (TextUtils.isEmpty(agreement)) {
                                ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                            } else {
                                userAgreementDialog.setVisibility(View.VISIBLE);
                                userAgreementDialog.setAgreement(agreement);
                            }
                        }
                    }
                }));
    }

    /**
     * Same flow as requestUserAgreement, but it calls getPrivacyArguments and fills the privacy
     * overlay.
     */
    public void requestPrivacyAgreement() {
        addSubscription(ApiClient.getClient(false).create(AccountApi.class).getPrivacyArguments()
                .subscribe(new ApiSubscriber<Response<ResponseBody>>(false) {

                    @Override
                    public void onSuccess(Response<ResponseBody> data) {
                        onAgreementResponse(data);
                    }

                    @Override
                    public boolean onApiError(int errorCode, ErrorMessage err) {
                        if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                        }
                        return true;
                    }

                    public void onAgreementResponse(Response<ResponseBody> response) {
                        if (!destroyed) {
                            String agreement = "";
                            try {
                                agreement = response.body().string();
                            } catch (IOException e) {
                            }
                            loadingLayout.setVisibility(View.GONE);
                            if (TextUtils.isEmpty(agreement)) {
                                ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                            } else {
                                privacyAgreementDialog.setVisibility(View.VISIBLE);
                                privacyAgreementDialog.setAgreement(agreement);
                            }
                        }
                    }
                }));
    }

    /**
     * Returns false after a toast in two cases. The first is when the phone or the code is empty,
     * or the invitation code is empty in invitation mode. The second is when the phone fails
     * NumberUtils.isNumeric or is longer than 11 characters. For example, a 10-digit number passes
     * and a 12-digit one fails.
     */
    private boolean checkInput() {
        String phoneNumber = phoneEditText.getText().toString().trim();
        String invitationCode = invitationCodeEditText.getText().toString().trim();
        String verificationCode = verificationCodeEditText.getText().toString().trim();
        boolean isValidate = true;
        if (TextUtils.isEmpty(phoneNumber) ||
                TextUtils.isEmpty(verificationCode) ||
                (entryType == ENTRY_INVITATION && TextUtils.isEmpty(invitationCode))) {
            ToastUtil.show(this, "信息不能为空");
            isValidate = false;
        } else if (!NumberUtils.isNumeric(phoneNumber) || phoneNumber.length() > 11) {
            ToastUtil.show(this, getString(R.string.phone_number_error));
            isValidate = false;
        }
        return isValidate;
    }

    // Updates the resend button for the 60 s countdown; returns whether to keep ticking.
    private boolean updateCountdown(long now) {
        boolean posted = true;
        String textFormat = getResources().getString(R.string.get_verification_code_again);
        if (now - lastCaptchaTime >= 60 * 1000L) {
            // PAUSED is set before the posted test below, so this branch always returns false and
            // the tick stops. The button gets its normal text and is enabled only if the phone
            // field still has text.
            countdownState = STATE_PAUSED;
            getCodeButton.setText(R.string.get_verification_code);
            if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim())) {
                getCodeButton.setBackgroundResource(R.drawable.small_orange_button_1_selector);
                getCodeButton.setEnabled(true);
            } else {
                getCodeButton.setBackgroundResource(R.drawable.small_gray_button_normal_1);
                getCodeButton.setEnabled(false);
            }
            countingDown = false;
            posted = countdownState == STATE_ACTIVE;
        } else {
            // One whole second is added before the integer division. With 59,500 ms elapsed,
            // (61,000 − 59,500) / 1000 = 1, shown as "01". With 52,000 ms elapsed the result is 9,
            // shown as "09", and with 51,000 ms it is 10, shown as "10".
            int seconds = (int) ((1000L + 60 * 1000L - (now - lastCaptchaTime)) / 1000);
            String text;
            if (seconds < 10) {
                text = String.format(textFormat, "0" + seconds);
            } else {
                text = String.format(textFormat, String.valueOf(seconds));
            }
            getCodeButton.setText(text);
            getCodeButton.setBackgroundResource(R.drawable.small_gray_button_normal_1);
            getCodeButton.setEnabled(false);
            countingDown = true;
            // While counting, rescheduling continues only while the state is still ACTIVE, which
            // onPause clears.
            posted = countdownState == STATE_ACTIVE;
        }
        return posted;
    }

    /**
     * Builds a runnable that reads uptimeMillis, lets updateCountdown repaint the button, and
     * reposts itself every countdownInterval while updateCountdown returns true and the activity
     * is alive. Each successful send replaces the runnable. Remaining time comes from
     * lastCaptchaTime, so a replaced or reposted runnable shows the right number at once.
     */
    private void startCountdown() {
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    final long now = SystemClock.uptimeMillis();
                    boolean posted = updateCountdown(now);
                    if (posted) {
                        handler.postDelayed(this, countdownInterval);
                    }
                }
            }
        };
        handler.post(countdownRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on, the tick stops rescheduling and the network callbacks skip their view
        // updates.
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("forget_password_view");
        // The next tick finds PAUSED, so updateCountdown returns false and the runnable is not
        // reposted.
        countdownState = STATE_PAUSED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("forget_password_view");
        // Reactivates and reposts the current runnable. Because remaining time is derived from
        // lastCaptchaTime, time spent paused is already subtracted on the first tick.
        countdownState = STATE_ACTIVE;
        handler.post(countdownRunnable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true only for the back key, which is routed to handleBack; every other key
        // returns false.
        boolean backClicked = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClicked = true;
            handleBack();
        }
        return backClicked;
    }

    private void handleBack() {
        // Back closes things in order. The keyboard goes first, then a visible captcha dialog.
        // After that, invitation mode asks for confirmation in a two-button dialog, while SMS mode
        // finishes at once.
        if (isKeyboardShowing(rootLayout3)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootLayout3.getWindowToken(), 0);
        } else {
            if (entryType == ENTRY_INVITATION) {
                if (captchaDialog.getVisibility() == View.VISIBLE) {
                    captchaDialog.setVisibility(View.GONE);
                } else {
                    DialogInterface.OnClickListener backClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming closes the activity; the cancel listener below only
                            // dismisses the dialog.
                            finish();
                            dialog.dismiss();
                        }

                    };
                    DialogInterface.OnClickListener cancelClickListner = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    };
                    DialogHelper.showTwoButtonDialog(this, getString(R.string.register_back_dialog_title), getString(R.string.back_button_text), backClickListener,
                            getString(R.string.cancel_button_text), cancelClickListner, null);
                }
            } else {
                if (captchaDialog.getVisibility() == View.VISIBLE) {
                    captchaDialog.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Fetches a captcha image, sending a cache-disabling header value. When the flag is false, a
     * new dialog is opened with the image. When it is true, only the image in the open dialog is
     * replaced; refresh and error code 13 use this. The get-code button is disabled while loading
     * and re-enabled on each outcome while the activity is alive.
     */
    public void loadCaptcha(final boolean showCaptchaDialog) {
        loadingLayout.setVisibility(View.VISIBLE);
        getCodeButton.setEnabled(false);
        addSubscription(ApiClient.getClient(false).create(AccountApi.class).getCaptcha("YOUR_APP_TOKEN", "no-cache, no-store, must-revalidate")
                .subscribe(new ApiSubscriber<Response<ResponseBody>>(false) {

                    @Override
                    public void onSuccess(Response<ResponseBody> data) {
                        onCaptchaResponse(data);
                    }

                    @Override
                    public boolean onApiError(int errorCode, ErrorMessage err) {
                        if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            getCodeButton.setEnabled(true);
                            // An empty server message falls back to the generic edit_info_error
                            // text.
                            String errorMsg = err.getErrmsg();
                            if (TextUtils.isEmpty(errorMsg)) {
                                ToastUtil.show(VerificationAccountActivity.this, getString(R.string.edit_info_error));
                            } else {
                                ToastUtil.show(VerificationAccountActivity.this, errorMsg);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            getCodeButton.setEnabled(true);
                            ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                        }
                        return true;
                    }

                    public void onCaptchaResponse(Response<ResponseBody> response) {
                        ImageCaptcha captcha = parseCaptchaResponse(response);
                        // Shows the image only when there is image data and the activity is alive.
                        // The secret key kept here is sent with the next onSubmit.
                        if (captcha.getData() != null && !destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            getCodeButton.setEnabled(true);
                            secretKey = captcha.getSecretKey();
                            if (!showCaptchaDialog) {
                                showCaptchaDialog(captcha.getData());
                            } else {
                                captchaDialog.updateImage(captcha.getData());
                            }
                        } else if (!destroyed) {
                            loadingLayout.setVisibility(View.GONE);
                            getCodeButton.setEnabled(true);
                            ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                        }
                    }
                }));
    }

    private ImageCaptcha parseCaptchaResponse(Response<ResponseBody> response) {
        // The secret is read under the name X-Captcha-Secret. If bytes() throws, setData is
        // skipped, and onCaptchaResponse shows an image only when getData is non-null.
        String secret = response.headers().get("X-Captcha-Secret");
        ImageCaptcha imageCaptcha = new ImageCaptcha();
        imageCaptcha.setSecretKey(secret);
        try {
            imageCaptcha.setData(response.body().bytes());
        } catch (IOException e) {
        }
        return imageCaptcha;
    }

    /**
     * Submit resends the phone number through sendSmsCode with the stored secretKey and the typed
     * answer, then hides the keyboard. Refresh loads a new image into this same dialog.
     */
    private void showCaptchaDialog(byte[] data) {
        CaptchaDialogView.CaptchaListener captchaListener = new CaptchaDialogView.CaptchaListener() {

            @Override
            public void onSubmit(String captchaCode) {
                sendSmsCode(phoneEditText.getText().toString().trim(), secretKey, captchaCode);
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootLayout3.getWindowToken(), 0);
            }

            @Override
            public void onRefresh() {
                loadCaptcha(true);
            }
        };
        String title = getString(R.string.captcha_dialog_title_2);
        String cancelText = getString(R.string.cancel_button_text);
        String okText = getString(R.string.send_message_text);
        captchaDialog.show(title, cancelText, okText, data, captchaListener);
    }

    /**
     * Sends the code request for the current mode. On success it stamps lastCaptchaTime, starts
     * the countdown, fills the code field if the response carries a code, shows a toast and hides
     * the captcha dialog. API errors go to handlePhoneCaptchaError; other errors re-enable the
     * button and show the network toast.
     */
    private void sendSmsCode(String phone, String secret, String code) {
        loadingLayout.setVisibility(View.VISIBLE);
        getCodeButton.setEnabled(false);
        sendCodeRequest(phone, secret, code, new ApiSubscriber<PhoneCaptcha>(false) {

            @Override
            public void onSuccess(PhoneCaptcha data) {
                handlePhoneCaptcha(data);
            }

            @Override
            public boolean onApiError(int errorCode, ErrorMessage err) {
                if (!destroyed) {
                    loadingLayout.setVisibility(View.GONE);
                    handlePhoneCaptchaError(err);
                }
                return true;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                if (!destroyed) {
                    loadingLayout.setVisibility(View.GONE);
                    getCodeButton.setEnabled(true);
                    ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                }
                return true;
            }

            public void handlePhoneCaptcha(PhoneCaptcha captchaCode) {
                String code = "";
                // A null response leaves the code empty. The field is then not prefilled, but the
                // countdown still starts.
                if (captchaCode != null) {
                    code = captchaCode.getCode();
                }
                if (!destroyed) {
                    loadingLayout.setVisibility(View.GONE);
                    // ACTIVE must be set before startCountdown posts; otherwise the first tick
                    // would see another state, return false and stop.
                    countdownState = STATE_ACTIVE;
                    lastCaptchaTime = SystemClock.uptimeMillis();
                    startCountdown();
                    if (!TextUtils.isEmpty(code)) {
                        verificationCodeEditText.setText(code);
                    }
                    ToastUtil.show(VerificationAccountActivity.this, getString(R.string.send_captcha));
                    captchaDialog.hide();
                }
            }
        });
    }

    /**
     * Invitation mode uses sendRegisterCaptcha and SMS mode uses sendResetCaptcha. Any other
     * entryType value subscribes to nothing.
     */
    private void sendCodeRequest(String phone, String secret, String code, ApiSubscriber<PhoneCaptcha> subscriber) {
        RequestBody requestBody = buildRequestBody(phone, secret, code);
        if (entryType == ENTRY_INVITATION) {
            addSubscription(ApiClient.getClient(false).create(AccountApi.class)
                    .sendRegisterCaptcha("YOUR_APP_TOKEN", requestBody)
                    .subscribe(subscriber));
        } else if (entryType == ENTRY_SMS) {
            addSubscription(ApiClient.getClient(false).create(AccountApi.class)
                    .sendResetCaptcha("YOUR_APP_TOKEN", requestBody)
                    .subscribe(subscriber));
        }
    }

    /**
     * If either the secret or the code is empty, only "mobile" goes into the JSON; with both
     * present it also carries "captcha" and "secret". For example, the button's sendSmsCode(phone,
     * "", "") produces a body with the mobile field alone.
     */
    private RequestBody buildRequestBody(String phone, String secret, String code) {
        String jsonStr = null;
        if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(code)) {
            jsonStr = JsonBuilder.create().addString("mobile", phone).toJsonString();
        } else {
            jsonStr = JsonBuilder.create().addString("mobile", phone).addString("captcha", code).addString("secret", secret).toJsonString();
        }
        return RequestBody.create(MediaType.parse("application/json"), jsonStr);
    }

    /**
     * Branches on the server code. 14 opens a new captcha dialog, and 13 shows the message and
     * reloads the image in the open dialog. 995 hides the dialog and shows a message dialog, and
     * any other code hides the dialog and shows the message or a fallback. For 13 and 14,
     * loadCaptcha itself re-enables the button once the image arrives.
     */
    private void handlePhoneCaptchaError(ErrorMessage err) {
        int errCode = err.getCode();
        String errMsg = err.getErrmsg();
        Logger.debug(logTag, "getPhoneCaptcha: errorCode = " + errCode + " errorMsg = " + errMsg);
        if (errCode == 14) {
            loadCaptcha(false);
        } else if (errCode == 13) {
            ToastUtil.show(this, errMsg);
            loadCaptcha(true);
        } else if (errCode == 995) {
            if (captchaDialog != null) {
                captchaDialog.hide();
                getCodeButton.setEnabled(true);
            }
            DialogHelper.showMessageDialog(this, errMsg, getString(R.string.got_it));
        } else {
            if (captchaDialog != null) {
                getCodeButton.setEnabled(true);
                captchaDialog.hide();
            }
            if (TextUtils.isEmpty(errMsg)) {
                ToastUtil.show(this, getString(R.string.edit_info_error));
            } else {
                ToastUtil.show(this, errMsg);
            }
        }
    }


    private void setKeyboardHeight(int height) {
        keyboardHeight = height;
    }

    // The keyboard counts as shown when it covers more than a third of the screen.
    private boolean isKeyboardShowing(View layout) {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int heightThreshold = screenHeight / 3;
        int bottomOfLayout = layout.getBottom();
        Rect r = new Rect();
        layout.getWindowVisibleDisplayFrame(r);
        // For example, take a screen of 1920 px, a layout bottom of 1920 and a visible frame
        // bottom of 1100. heightDiff is 820, which exceeds the 640 threshold, so the keyboard
        // counts as shown and keyboardHeight becomes 1920 − 820 = 1100. Both handleBack and
        // adjustScrollLayout call this, and each call rewrites keyboardHeight.
        int heightDiff = bottomOfLayout - r.bottom;
        setKeyboardHeight(screenHeight - heightDiff);
        return heightDiff > heightThreshold;
    }

    /**
     * Resizes the scroll view only on a change of state. While the keyboard is open, new
     * MATCH_PARENT params with keyboardHeight are applied once per distinct height. When it
     * closes, the original params are restored once, guarded by layoutAdjusted, so repeated
     * callbacks in the same state call setLayoutParams no further.
     */
    private void adjustScrollLayout(View layout) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        boolean open = isKeyboardShowing(layout);
        if (open) {
            if (lastHeight != keyboardHeight) {
                layoutParams.height = keyboardHeight;
                lastHeight = keyboardHeight;
                scrollLayout.setLayoutParams(layoutParams);
                layoutAdjusted = true;
            }
        } else {
            if (layoutAdjusted) {
                scrollLayout.setLayoutParams(originalLayoutParams);
                lastHeight = 0;
                layoutAdjusted = false;
            }
        }
    }

    @Override
    public void onTokenValid() {
        finish();
    }

    /**
     * Invitation completion: checks the input, encrypts the phone, and calls verifyInvitationCode
     * with the phone, code and invitation code. On success it routes to "/user/register" with the
     * typed values.
     */
    private void submitInvitationRegister() {
        if (checkInput()) {
            loadingLayout.setVisibility(View.VISIBLE);
            // Disabled while the request runs. Each callback that finds the activity alive
            // re-enables it, and a failed checkInput re-enables it too.
            completeButton.setEnabled(false);
            final String phone = phoneEditText.getText().toString().trim();
            final String verificationCode = verificationCodeEditText.getText().toString().trim();
            final String invitationCode = invitationCodeEditText.getText().toString().trim();
            InvitationCodeVerifyInfo invitationCodeVerifyInfo = new InvitationCodeVerifyInfo();
            String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv7GALkOHJSAJmGlqlOpZ\n" +
                    "tPA5wPoXsz+N46ipRBR/nQqzJCkFrRfVGq0nTWG7BIOdw2nE+XG4K1t1TwPGxcVp\n" +
                    "gqZ5N5oX4EXleElVbZA/t7B+mM4yZlDcYWskM/GiUmxFA8yIUa1rYIXDhN7Nuy2T\n" +
                    "JxB4DzqOwNp+kd8LMn4+BuYmnxPDKM1Wq0+djvKgySVdZzORB79lu6LSeV+EUNeX\n" +
                    "P1NajoE4EohZFo+MAa4VvfPEC38o+x0WJugrUlXBw7AYPcBTx/YF4UCb8RQ5Gjd2\n" +
                    "mBVwAsF8PoLJ2OYLqhZkjEsf0/h80g+L8QoXr+MhHDecVod1Y8Ol/4fQ3ehMMSoR\n" +
                    "GwIDAQAB";
            // Only the phone number passes through RsaUtils.encryptStringByPublicKey with the
            // embedded key. The verification and invitation codes are sent as typed.
            invitationCodeVerifyInfo.setMobile(RsaUtils.encryptStringByPublicKey(phone,publicKey));
            invitationCodeVerifyInfo.setVerifyCode(verificationCode);
            invitationCodeVerifyInfo.setInvitationCode(invitationCode);
            addSubscription(ApiClient.getClient(false).create(AccountApi.class)
                    .verifyInvitationCode("YOUR_APP_TOKEN", invitationCodeVerifyInfo)
                    .subscribe(new ApiSubscriber<Void>(false) {

                        @Override
                        public void onSuccess(Void data) {
                            handleRegisterSuccess(data);
                        }

                        @Override
                        public boolean onApiError(int errorCode, ErrorMessage err) {
                            // Unlike the other handlers in this class, this one returns false
                            // while the activity is alive, marking the error as not handled here.
                            // It returns true after destroy.
                            boolean handled = true;
                            if (!destroyed) {
                                completeButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                handled = false;
                            }
                            return handled;
                        }

                        @Override
                        public boolean onOtherError(Throwable e) {
                            if (!destroyed) {
                                completeButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                            }
                            return true;
                        }

                        public void handleRegisterSuccess(Void data) {
                            if (!destroyed) {
                                completeButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                // Passes the plain phone and both codes with entryType 0, matching
                                // ENTRY_INVITATION. This activity is not finished here.
                                RouterManager.getInstance().buildPostcard("/user/register")
                                        .withInt("entryType", 0)
                                        .withString("phone", phone)
                                        .withString("verificationCode", verificationCode)
                                        .withString("invitationCode", invitationCode)
                                        .navigation(VerificationAccountActivity.this);
                            }
                        }
                    }));
        } else {
            completeButton.setEnabled(true);
        }
    }

    /**
     * Same flow as submitInvitationRegister without an invitation code: it checks input, encrypts
     * the phone and calls verifyResetSmsCode. On success it routes to "/user/register".
     */
    private void submitSmsRegister() {
        if (checkInput()) {
            loadingLayout.setVisibility(View.VISIBLE);
            completeButton.setEnabled(false);
            final String phone = phoneEditText.getText().toString().trim();
            final String verificationCode = verificationCodeEditText.getText().toString().trim();
            SmsCodeVerifyInfo info = new SmsCodeVerifyInfo();
            String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv7GALkOHJSAJmGlqlOpZ\n" +
                    "tPA5wPoXsz+N46ipRBR/nQqzJCkFrRfVGq0nTWG7BIOdw2nE+XG4K1t1TwPGxcVp\n" +
                    "gqZ5N5oX4EXleElVbZA/t7B+mM4yZlDcYWskM/GiUmxFA8yIUa1rYIXDhN7Nuy2T\n" +
                    "JxB4DzqOwNp+kd8LMn4+BuYmnxPDKM1Wq0+djvKgySVdZzORB79lu6LSeV+EUNeX\n" +
                    "P1NajoE4EohZFo+MAa4VvfPEC38o+x0WJugrUlXBw7AYPcBTx/YF4UCb8RQ5Gjd2\n" +
                    "mBVwAsF8PoLJ2OYLqhZkjEsf0/h80g+L8QoXr+MhHDecVod1Y8Ol/4fQ3ehMMSoR\n" +
                    "GwIDAQAB";
            info.setMobile(RsaUtils.encryptStringByPublicKey(phone,publicKey));
            info.setVerifyCode(verificationCode);
            addSubscription(ApiClient.getClient(false).create(AccountApi.class)
                    .verifyResetSmsCode("YOUR_APP_TOKEN", info)
                    .subscribe(new ApiSubscriber<Void>(false) {

                        @Override
                        public void onSuccess(Void data) {
                            handleSmsRegisterSuccess(data);
                        }

                        @Override
                        public boolean onApiError(int errorCode, ErrorMessage err) {
                            // Same rule as the invitation path: false while alive, so the error
                            // counts as unhandled here, and true after destroy.
                            boolean handled = true;
                            if (!destroyed) {
                                completeButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                handled = false;
                            }
                            return handled;
                        }

                        @Override
                        public boolean onOtherError(Throwable e) {
                            if (!destroyed) {
                                completeButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                ToastUtil.show(VerificationAccountActivity.this, getString(R.string.network_error));
                            }
                            return true;
                        }

                        public void handleSmsRegisterSuccess(Void data) {
                            if (!destroyed) {
                                completeButton.setEnabled(true);
                                loadingLayout.setVisibility(View.GONE);
                                // Sends entryType 1, matching ENTRY_SMS, together with the plain
                                // phone and code.
                                RouterManager.getInstance().buildPostcard("/user/register")
                                        .withInt("entryType", 1)
                                        .withString("phone", phone)
                                        .withString("verificationCode", verificationCode)
                                        .navigation(VerificationAccountActivity.this);
                            }
                        }
                    }));
        } else {
            // Re-enables the button after a failed checkInput, as the invitation path does.
            completeButton.setEnabled(true);
        }
    }

}

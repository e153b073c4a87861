/*
 * Runs the phone-and-password login screen. initViews wires the inputs, agreement checkbox, links
 * and navigation, and the login button is enabled only while both trimmed fields are filled and
 * the agreement is accepted. A tap validates the input and hands it to LoginManager. Results come
 * back asynchronously through the DataListener registered in onCreate and removed in onDestroy. A
 * 429 result or business code 13 starts the image captcha flow, whose header secret is kept for
 * the retry. An upgrade check also runs at start, and a layout listener resizes the scroll area
 * while the soft keyboard is up.
 */
package com.cyvonex.app_school.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import okhttp3.ResponseBody;

import retrofit2.Response;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.CallbackStack;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.ActivityStack;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.ImageCaptcha;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.AccountApi;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.ad.NumberUtils;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.view.CaptchaDialogView;
import com.cyvonex.app_school.view.ClearEditText;
import com.cyvonex.app_school.view.RegisterAgreementDialogView;
import com.cyvonex.app_school.view.RelativeLayoutView;
import com.cyvonex.callback.DataListener;
import com.cyvonex.config.Logger;

import java.io.IOException;

@Route(path = "/user/login", extras = 8 | 0x10)
public class LoginActivity extends BaseActivity {

    /**
     * Set from the "enter_from" extra by LoginActivity$$ARouter$$Autowired. initViews reads it
     * once to show the back button only for 2 and 3, so a later onNewIntent changes neither this
     * field nor the button.
     */
    int enterFrom = 0;

    private RelativeLayoutView rootView;
	private TextView iconImage;
	private ScrollView scrollLayout;
	private RelativeLayout.LayoutParams scrollLayoutParams;
	private TextView backButton;
	private ClearEditText phoneEditText;
	private ClearEditText passwordEditText;
	private View agreementLayout;
	private View userAgreementView;
	private View privacyAgreementView;
	private ImageView checkImage;
	private RegisterAgreementDialogView userAgreementDialog;
	private RegisterAgreementDialogView privacyAgreementDialog;
	private Button loginButton;
	private View registerView;
	private ImageView userImage;
	private ImageView lockImage;
	private View loadingLayout;
	private LinearLayout loginLayout;
	private CaptchaDialogView captchaDialog;
	/**
	 * Secret read from the captcha response header. It is passed with the typed code to
	 * logDetailed and replaced each time a new image arrives.
	 */
	private String captchaSecret;
	/**
	 * Created once and reused, so the instance given to addDataListener is the same one removed in
	 * onDestroy.
	 */
	private DataListener loginResultListener;
	private LoginManager accountManager;
	/**
	 * Holds the visible window height computed by isKeyboardShown (screen height minus the hidden
	 * strip), not the keyboard's own size. adjustForKeyboard uses it as the scroll area's height.
	 */
	private int keyboardHeight;//记录键盘高度
	/**
	 * Last height applied to the scroll layout. It is reset to 0 when the original params are
	 * restored.
	 */
	private int appliedKeyboardHeight;
    /**
     * Starts true so the first layout pass without a keyboard restores the original params and
     * icon. It is set again whenever the keyboard shrinks the scroll area.
     */
    private boolean restoreNeeded = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initViews must run first, because the upgrade callbacks and the login listener touch the
		// views it looks up.
		initViews();
		checkUpgrade();
		registerLoginListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A successful login stores this flag, so the agreement row is hidden and the checkbox is
		// no longer needed to enable login.
		if (SpHelper.getBoolean(AppPreferences.getInstance(this).hasShownUserProtocol)) {
			agreementLayout.setVisibility(View.GONE);
		}
		PageViewTracker.trackEnter("login_view");
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageViewTracker.trackExit("login_view");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLoginListener();
		// When no activities remain in the stack, the per-session upgrade flag is cleared so an
		// optional upgrade prompt can appear again on the next start.
		if (!ActivityStack.hasActivities()) {
            SpHelper.putBoolean2(ParentPreferences.getInstance(this).showUpgrade, false);
        }
	}

	/**
	 * Only the back key is consumed. Any other key returns false without calling super, so it is
	 * reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDownDone = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			keyDownDone = true;
		}
		return keyDownDone;
	}

	private void handleBack() {
		// Back hides the keyboard first, then the captcha dialog, and only then closes the page.
		if (isKeyboardShown(rootView)) {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		} else if (captchaDialog.getVisibility() == View.VISIBLE) {
			captchaDialog.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	public void onTokenError() {

	}

	@Override
	public void onNetworkStateChanged(boolean available) {
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		accountManager = LoginManager.getInstance(this);
		rootView = (RelativeLayoutView) findViewById(R.id.root);
		scrollLayout = (ScrollView) findViewById(R.id.login_scroll_layout);
		// The layout's original params are kept so adjustForKeyboard can put them back after the
		// keyboard closes.
		scrollLayoutParams = (RelativeLayout.LayoutParams) scrollLayout.getLayoutParams();
		iconImage = (TextView) findViewById(R.id.icon_img);
		backButton = (TextView) findViewById(R.id.back_button);
		loadingLayout = findViewById(R.id.loading_layout);
		phoneEditText = (ClearEditText) findViewById(R.id.user_phone);
		passwordEditText = (ClearEditText) findViewById(R.id.user_password);
		agreementLayout = findViewById(R.id.layout_agreement);
		userAgreementView = findViewById(R.id.tv_user_agreement);
		privacyAgreementView = findViewById(R.id.tv_privacy_agreement);
		checkImage = (ImageView) findViewById(R.id.iv_check);
		userAgreementDialog = (RegisterAgreementDialogView) findViewById(R.id.dialog_user_agreement);
		privacyAgreementDialog = (RegisterAgreementDialogView) findViewById(R.id.dialog_privacy_agreement);
		loginButton = (Button) findViewById(R.id.login);
		registerView = findViewById(R.id.login_register);
		userImage = (ImageView) findViewById(R.id.mUserImg);
		lockImage = (ImageView) findViewById(R.id.mLockImg);
		loginLayout = (LinearLayout) findViewById(R.id.login_layout);
		captchaDialog = (CaptchaDialogView) findViewById(R.id.captcha_dialog_view);

        // Every layout change of the root view re-checks the keyboard and resizes the scroll area
        // to match.
        rootView.setSoftKeyboardListener(new RelativeLayoutView.SoftKeyboardListener() {
            @Override
            public void onLayoutChanged() {
                adjustForKeyboard(rootView);
            }
        });
		// Stays disabled until the listeners below see both fields filled and the agreement
		// accepted.
		loginButton.setEnabled(false);
		// Only entry types 2 and 3 get a visible back button. Its tap follows the same keyboard,
		// then captcha, then finish order as the hardware back key.
		if (enterFrom == 3 || enterFrom == 2) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleBack();
				}
			});
		} else {
			backButton.setVisibility(View.GONE);
		}
		phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					userImage.setImageResource(R.drawable.icon_phone_edit);
				} else {
					userImage.setImageResource(R.drawable.icon_phone_normal);
				}
			}
		});
		// Enables the button only when both trimmed fields are non-empty, this field reports the
		// inputting state, and either the checkbox is ticked or an earlier login stored the
		// protocol flag. Any other case greys it out.
		phoneEditText.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
			@Override
			public void onStateChanged(int state) {
				if (!TextUtils.isEmpty(phoneEditText.getText().toString().trim())
						&& !TextUtils.isEmpty(passwordEditText.getText().toString().trim())
						&& state == ClearEditText.EDITTEXT_STATE_INPUTTING
						&& (checkImage.isSelected() || SpHelper.getBoolean(AppPreferences.getInstance(LoginActivity.this).hasShownUserProtocol))) {
					loginButton.setBackgroundResource(R.drawable.big_orange_button_selector);
					loginButton.setEnabled(true);
				} else {
					loginButton.setBackgroundResource(R.drawable.big_gray_button);
					loginButton.setEnabled(false);
				}
			}
		});
		passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					lockImage.setImageResource(R.drawable.icon_lock_edit);
				} else {
					lockImage.setImageResource(R.drawable.icon_lock_normal);
				}
			}
		});
		// Uses the same rule as the phone field's listener, so whichever field changes last
		// decides the button state.
		passwordEditText.setEditTextStateListener(new ClearEditText.EditTextStateListener() {
			@Override
			public void onStateChanged(int state) {
				if (!TextUtils.isEmpty(passwordEditText.getText().toString().trim())
						&& !TextUtils.isEmpty(phoneEditText.getText().toString().trim())
						&& state == ClearEditText.EDITTEXT_STATE_INPUTTING
						&& (checkImage.isSelected() || SpHelper.getBoolean(AppPreferences.getInstance(LoginActivity.this).hasShownUserProtocol))) {
					loginButton.setBackgroundResource(R.drawable.big_orange_button_selector);
					loginButton.setEnabled(true);
				} else {
					loginButton.setBackgroundResource(R.drawable.big_gray_button);
					loginButton.setEnabled(false);
				}
			}
		});
		// Toggles the tick and re-applies the button rule without the inputting-state check,
		// because no field event is involved here.
		checkImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkImage.setSelected(!checkImage.isSelected());
				if (!TextUtils.isEmpty(passwordEditText.getText().toString().trim())
						&& !TextUtils.isEmpty(phoneEditText.getText().toString().trim())
						&& (checkImage.isSelected() || SpHelper.getBoolean(AppPreferences.getInstance(LoginActivity.this).hasShownUserProtocol))) {
					loginButton.setBackgroundResource(R.drawable.big_orange_button_selector);
					loginButton.setEnabled(true);
				} else {
					loginButton.setBackgroundResource(R.drawable.big_gray_button);
					loginButton.setEnabled(false);
				}
			}
		});
		// The overlay shown here is hidden again by the fetch's callbacks on every outcome.
		userAgreementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);
				fetchUserAgreement();
			}
		});
		privacyAgreementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingLayout.setVisibility(View.VISIBLE);
				fetchPrivacyAgreement();
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_wancheng_click"));
				String phone = phoneEditText.getText().toString().trim();
	            String password = passwordEditText.getText().toString().trim();
				// Valid input disables the button and shows the overlay until LoginManager reports
				// back through loginResultListener. Invalid input leaves the button usable after
				// validateInput's toast.
				if (validateInput()) {
                    loginButton.setEnabled(false);
					loadingLayout.setVisibility(View.VISIBLE);
					LoginManager.getInstance(LoginActivity.this).log(phone, password);
				} else {
				    loginButton.setEnabled(true);
                }
				// The keyboard is hidden whether or not validation passed.
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}
		});
		// Forgot-password and register open the same verification route, told apart by entryType 1
		// and 0. Both pass the current trimmed phone number.
		TextView forgetPasswordButton = (TextView) findViewById(R.id.forget_password);
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                RouterManager.getInstance().buildPostcard("/user/verifcationAccount")
                        .withInt("entryType", 1)
                        .withString("userPhoneNumber", phoneEditText.getText().toString().trim())
                        .navigation();
			}
		});
		registerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				RouterManager.getInstance().buildPostcard("/user/verifcationAccount")
						.withInt("entryType", 0)
						.withString("userPhoneNumber", phoneEditText.getText().toString().trim())
						.navigation();
			}
		});
		// Tapping empty space in the form area dismisses the keyboard.
		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			}
		});
	}

	private void checkUpgrade() {
		// Upgrade info is fetched once per onCreate. Both error callbacks return false and take no
		// other action here.
		addSubscription(ApiClient.getClient(false).create(MainApi.class).getUpgradeInfo("YOUR_APP_ID").subscribe(new ApiSubscriber<Upgrade>(false) {
			@Override
			public void onNext(Upgrade upgrade) {
				handleUpgrade(upgrade);
			}

			@Override
			public boolean onApiError(int code, ErrorMessage errorMsg) {
				return false;
			}

			@Override
			public boolean onOtherError(Throwable e) {
				return false;
			}

			public void handleUpgrade(Upgrade upgrade) {
				String oldVersion = DeviceInfo.getInstance(LoginActivity.this).getVersionName();
				boolean isShownUpgrade = SpHelper.getBoolean(ParentPreferences.getInstance(LoginActivity.this).showUpgrade);
				int remindTime = SpHelper.getIntWithDefault(ParentPreferences.getInstance(LoginActivity.this).showUpgradeTimes, 0);
				// A result of -1 means the installed version is older. Forced upgrades always
				// prompt. Optional ones prompt only if not yet shown this session and the reminder
				// count is below getRemindNum; e.g. remindNum 3 with 2 past reminders prompts once
				// more, and at 3 it stops.
				if (StringUtils.compareVersion(oldVersion, upgrade.getVersionStr()) == -1) {
					if (upgrade.isForceUpdate() || (!upgrade.isForceUpdate() && !isShownUpgrade && remindTime < upgrade.getRemindNum())) {
						showUpgradeDialog(upgrade);
					}
				} else if (StringUtils.compareVersion(oldVersion, upgrade.getVersionStr()) >= 0) {
				    // Once the installed version has caught up, the reminder count goes back to 0
				    // so a later release gets its full number of reminders.
				    SpHelper.putInt2(ParentPreferences.getInstance(LoginActivity.this).showUpgradeTimes, 0);
				}
			}
		}));
	}

	private void showUpgradeDialog(final Upgrade upgrade) {
		// Skipped while the activity is finishing, so a late response does not open a dialog over
		// a closing page.
		if (!isFinishing()) {
            TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_shengjitishi_finish"));
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // For a forced upgrade the cancel button reads as exit and leaves through
                    // exitAfterLogin. Otherwise it dismisses the dialog, marks the prompt as shown
                    // for this session and adds one to the reminder count.
                    if (upgrade.isForceUpdate()) {
                        exitAfterLogin();
                    } else {
                        ClickTracker.track(new ClickTracker.ClickEvent("school_app_zanbushengji_click"));
                        dialog.dismiss();
                        SpHelper.putBoolean2(ParentPreferences.getInstance(LoginActivity.this).showUpgrade, true);
                        int remindTime = SpHelper.getIntWithDefault(ParentPreferences.getInstance(LoginActivity.this).showUpgradeTimes, 0);
                        SpHelper.putInt2(ParentPreferences.getInstance(LoginActivity.this).showUpgradeTimes, remindTime + 1);
                    }
                }
            };

            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_lijishengji_click"));
                    try {
                        String url = upgrade.getDownloadUrl();
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
                    }
                    // A forced upgrade keeps the dialog open and counts no reminder. An optional
                    // one is dismissed and counted the same way as cancel.
                    if (!upgrade.isForceUpdate()) {
                        dialog.dismiss();
                        SpHelper.putBoolean2(ParentPreferences.getInstance(LoginActivity.this).showUpgrade, true);
                        int remindTime = SpHelper.getIntWithDefault(ParentPreferences.getInstance(LoginActivity.this).showUpgradeTimes, 0);
                        SpHelper.putInt2(ParentPreferences.getInstance(LoginActivity.this).showUpgradeTimes, remindTime + 1);
                    }
                }
            };
            DialogHelper.showCustomDialog(LoginActivity.this, upgrade.getTitle(), upgrade
                            .getDetail(), upgrade.isForceUpdate() ? getString(R.string.exit_app)
                            : getString(R.string.cancel_upgrade), cancelListener, getString(R.string.upgrade),
                    confirmListener, null);
        }
	}

	/**
	 * finishAffinity exists from API 16, so this wrapper carries the target-API annotation and is
	 * reached only after the SDK check in exitAfterLogin.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void exitAffinity() {
		finishAffinity();
	}

	private void exitAfterLogin() {
		// Reads the extra from the current intent, which onNewIntent replaces, rather than from
		// enterFrom.
		int lastEnterType = getIntent().getIntExtra("enter_from", 0);
		// Entry type 3 closes the whole task: finishAffinity on API 16 and up, otherwise this page
		// plus every activity in ActivityStack. Other types close only this page.
		if (lastEnterType == 3) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				exitAffinity();
			} else {
				finish();
                ActivityStack.finishAll();
			}
		} else {
			finish();
		}
	}

	/**
	 * Returns false with no toast when either field is empty. The phone must be numeric and at
	 * most 11 characters, and the password 6 to 20 characters after trimming; e.g. an 11-digit
	 * number with a 5-character password shows the password toast.
	 */
	private boolean validateInput() {
	    String phone = phoneEditText.getText().toString().trim();
	    String password = passwordEditText.getText().toString().trim();
		boolean isValid = false;
		if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
			if (!NumberUtils.isNumeric(phone) || (phone.length() > 11)) {
				ToastUtil.show(LoginActivity.this, getString(R.string.phone_number_error));
			} else if ((password.length() < 6) || password.length() > 20) {
				ToastUtil.show(LoginActivity.this, getString(R.string.password_error));
			} else {
				isValid = true;
			}
		}
		return isValid;
	}

	/**
	 * The lazy creation means a repeat call adds the same instance, which unregisterLoginListener
	 * later removes.
	 */
	private void registerLoginListener() {
		if (loginResultListener == null) {
			loginResultListener = createLoginListener();
		}
		LoginManager.getInstance(this).addDataListener(loginResultListener);
	}

	private void unregisterLoginListener() {
		if (loginResultListener != null) {
			LoginManager.getInstance(this).removeDataListener(loginResultListener);
		}
	}

	private DataListener createLoginListener() {
		return new DataListener() {
			@Override
			public void onData(int result) {
				// Every result hides the overlay and re-enables the button before the code is
				// handled.
				loadingLayout.setVisibility(View.GONE);
                loginButton.setEnabled(true);
				Logger.debug("LoginActivity", "onResult(int)");
				Logger.debug("LoginActivity", "param[result]: " + result);
				// 11 is success, 31 a network error, 12 a failed login and 14 an account error.
				// Any other code gets only the reset above.
				switch (result) {
					case 11:
                        // Storing the protocol flag hides the agreement row and drops the checkbox
                        // requirement on later visits.
                        SpHelper.putBoolean2(AppPreferences.getInstance(LoginActivity.this).hasShownUserProtocol, true);
                        boolean intercept = false;
                        try {
                            // Pops and runs the callback stored under this name. A true result
                            // skips the navigation below, and an exception is treated as false.
                            intercept = CallbackStack.getInstance().popAndInvoke("登录拦截器");
                        } catch (Exception e) {}
                        if (!intercept) {
                            String newClassId = LoginManager.getInstance(LoginActivity.this).getNewClassId();
                            String chineseName = LoginManager.getInstance(LoginActivity.this).getZhName();
                            boolean isInBlankMode = LoginManager.getInstance(LoginActivity.this)
                                    .isInSchool();
                            // The profile counts as incomplete when isInSchool is true and the new
                            // class id is empty, or when it is false and the name is empty.
                            // Incomplete profiles go to the add-info page with from 1; complete
                            // ones go home.
                            if ((isInBlankMode && StringUtils.isEmpty(newClassId)) || (!isInBlankMode && chineseName.length() == 0)) {
                                RouterManager.getInstance().buildPostcard("/user/addUserInfo")
                                        .withInt("from", 1)
                                        .navigation(LoginActivity.this);
                            } else {
                                RouterManager.getInstance().buildPostcard("/app/home").navigation(LoginActivity.this);
                            }
                        }
						// The login is marked and the page closed whether or not the interceptor
						// handled navigation.
						LoginManager.getInstance(LoginActivity.this).markLoggedIn();
                        LoginActivity.this.finish();
                        break;
					case 31:
						ToastUtil.show(LoginActivity.this, LoginActivity.this.getString(R.string.network_error));
						break;
					case 12:
                        loginButton.setEnabled(true);
						ToastUtil.show(LoginActivity.this, LoginActivity.this.getString(R.string.login_failed));
						break;
					case 14:
						ToastUtil.show(LoginActivity.this, getString(R.string.account_error));
						break;
				}
			}

			@Override
			public void onDataDetail(int result, int businessCode, String desc) {
				loadingLayout.setVisibility(View.GONE);
                loginButton.setEnabled(true);
				// The HTTP status is checked before the business code, so 401 or 429 wins over
				// business code 13. A 401 closes any captcha dialog and shows the login-failed
				// toast.
				if (result == 401) {
					if (captchaDialog != null) {
						captchaDialog.hide();
					}
					ToastUtil.show(LoginActivity.this, getString(R.string.login_failed));
				} else if (result == 429) {//captcha
					// Fetches a captcha and opens a new dialog, since isDialogShown is false.
					requestCaptcha(false);
				} else if (businessCode == 13) { //验证码错误
					// A wrong captcha code loads a fresh image into the dialog that is already
					// open.
					requestCaptcha(true);
					ToastUtil.show(LoginActivity.this, getString(R.string.verification_code_error));
				} else {
					// Any other error closes the dialog and shows the server's description,
					// falling back to a default message.
					if (captchaDialog != null) {
						captchaDialog.hide();
					}
					if (!TextUtils.isEmpty(desc)) {
						ToastUtil.show(LoginActivity.this, desc);
					} else {
						ToastUtil.show(LoginActivity.this, getString(R.string.error_msg_default));
					}
				}
			}
		};
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onTokenValid() {
		finish();
	}

	/**
	 * isDialogShown chooses between opening the captcha dialog and only swapping the image in the
	 * one already open. Every callback path hides the overlay shown here.
	 */
	public void requestCaptcha(final boolean isDialogShown) {
		loadingLayout.setVisibility(View.VISIBLE);
		// The request carries a no-cache directive so each call returns a new image rather than a
		// cached one.
		addSubscription(ApiClient.getClient(false).create(AccountApi.class).getCaptcha("YOUR_APP_ID", "no-cache, no-store, must-revalidate")
						.subscribe(new ApiSubscriber<Response<ResponseBody>>(false) {
							@Override
							public void onNext(Response<ResponseBody> stringResponse) {
								handleCaptchaResponse(stringResponse);
							}

							@Override
							public boolean onApiError(int code, ErrorMessage errorMsg) {
                                loadingLayout.setVisibility(View.GONE);
								// An API error shows its own message when there is one, otherwise
								// a default text.
								String errMsg = errorMsg.getErrmsg();
								if (TextUtils.isEmpty(errMsg)) {
									ToastUtil.show(LoginActivity.this, getString(R.string.error_msg_default));
								} else {
									ToastUtil.show(LoginActivity.this, errMsg);
								}
								return true;
							}

							@Override
							public boolean onOtherError(Throwable throwable) {
								loadingLayout.setVisibility(View.GONE);
								ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
								return true;
							}

							public void handleCaptchaResponse(Response<ResponseBody> resp) {
								ImageCaptcha captcha = parseCaptcha(resp);
								// On success, the secret from the response header is kept for
								// loginWithCaptcha, and the overlay is hidden.
								if (captcha.getData() != null) {
									captchaSecret = captcha.getSecretKey();
									loadingLayout.setVisibility(View.GONE);
									if (!isDialogShown) {
										showCaptchaDialog(captcha.getData());
									} else {
										captchaDialog.updateImage(captcha.getData());
									}
								} else {
									// A null image, e.g. when reading the body failed in
									// parseCaptcha, is reported as a network error and leaves
									// captchaSecret unchanged.
									loadingLayout.setVisibility(View.GONE);
									ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
								}
							}
						})
		);
	}

	private ImageCaptcha parseCaptcha(Response<ResponseBody> response) {
		// The secret comes from the response header and is null when the header is missing. The
		// body bytes are the image.
		String key = response.headers().get("X-Captcha-Secret");
		ImageCaptcha captcha = new ImageCaptcha();
		captcha.setSecretKey(key);
		try {
			// A read failure leaves data null, which handleCaptchaResponse treats as a failed
			// fetch.
			captcha.setData(response.body().bytes());
		} catch (IOException e) {
			/* empty */
		}
		return captcha;
	}

	private void showCaptchaDialog(byte[] data) {
		// Submit re-sends the current trimmed phone and password with the stored secret and the
		// typed code. The outcome returns through loginResultListener like a plain login. Refresh
		// loads a new image into the open dialog.
		CaptchaDialogView.CaptchaListener listener = new CaptchaDialogView.CaptchaListener() {
			@Override
			public void onSubmit(String captcha) {
				loadingLayout.setVisibility(View.VISIBLE);
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
				LoginManager.getInstance(LoginActivity.this).logDetailed(phoneEditText.getText().toString().trim(),
						passwordEditText.getText().toString().trim(), captchaSecret, captcha);
			}

			@Override
			public void onRefresh() {
				requestCaptcha(true);
			}
		};
		captchaDialog.show(getString(R.string.captcha_dialog_title_1), getString(R.string
						.cancel_button_text), getString(R.string.verification),
				data, listener);
	}

	private void setKeyboardHeight(int height) {
        this.keyboardHeight = height;
	}

	/**
	 * 判断键盘是否显示
	 */
	private boolean isKeyboardShown(View rootView) {
		// A null view counts as no keyboard and leaves keyboardHeight untouched.
		if (rootView == null) {
			return false;
		}
		// Besides answering, this stores the visible height in keyboardHeight, so the call from
		// handleBack updates it too.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int actualDisplayHeight = metrics.heightPixels;
		int defaultKeyboardHeight = actualDisplayHeight / 3;
		int bottom = rootView.getBottom();
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		int truncatedBottom = r.bottom;
		// hiddenTop is how much of the root view lies below the visible frame, and more than a
		// third of the screen counts as a keyboard. E.g. screen 1920, root bottom 1920, visible
		// bottom 1100: hiddenTop 820 exceeds 640, so it is shown, and keyboardHeight becomes 1920
		// - 820 = 1100.
		int hiddenTop = bottom - truncatedBottom;
		int keyboardHeight = actualDisplayHeight - hiddenTop;
		setKeyboardHeight(keyboardHeight);
		return hiddenTop > defaultKeyboardHeight;
	}

	/**
	 *
	 * 当键盘显示时，调整scrollview的View高度，实现全屏显示
	 */
	private void adjustForKeyboard(View view) {
        // Fresh MATCH_PARENT params take the visible height so the scroll area fits above the
        // keyboard, and the icon is hidden to make room.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (isKeyboardShown(view)) {
            // Repeated layout callbacks with an unchanged height skip setting the params again.
            if (appliedKeyboardHeight != keyboardHeight) {
                iconImage.setVisibility(View.GONE);
                params.height = keyboardHeight;
                appliedKeyboardHeight = keyboardHeight;
                scrollLayout.setLayoutParams(params);
                restoreNeeded = true;
            }
        } else {
            // The saved params and icon are restored once per keyboard close, not on every layout
            // pass.
            if (restoreNeeded) {
                iconImage.setVisibility(View.VISIBLE);
                scrollLayout.setLayoutParams(scrollLayoutParams);
                appliedKeyboardHeight = 0;
                restoreNeeded = false;
            }
        }
    }

	/**
	 * Reached after the click shows the overlay. Each outcome hides it, and an empty or unreadable
	 * body shows a network error instead of an empty dialog.
	 */
	public void fetchUserAgreement() {
		addSubscription(ApiClient.getClient(false).create(
				AccountApi.class).getRegisterArguments()
				.subscribe(new ApiSubscriber<Response<ResponseBody>>(false) {
					@Override
					public void onNext(Response<ResponseBody> stringResponse) {
						handleAgreementResponse(stringResponse);
					}

					@Override
					public boolean onApiError(int code, ErrorMessage errorMsg) {
						loadingLayout.setVisibility(View.GONE);
						ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
						return true;
					}

					@Override
					public boolean onOtherError(Throwable throwable) {
						loadingLayout.setVisibility(View.GONE);
						ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
						return true;
					}

					public void handleAgreementResponse(Response<ResponseBody> resp) {
						String agreement = "";
						// An IOException leaves the text empty, which the check below reports as a
						// network error.
						try {
							agreement = resp.body().string();
						} catch (IOException e) {
							/* empty */
						}
						loadingLayout.setVisibility(View.GONE);
						if (TextUtils.isEmpty(agreement)) {
							ToastUtil.show(LoginActivity.this, getString(R.string
									.network_error));
						} else {
							userAgreementDialog.setVisibility(View.VISIBLE);
							userAgreementDialog.setAgreement(agreement);
						}
					}
				}));
	}

	/**
	 * Same flow as fetchUserAgreement, but for the privacy text and its own dialog.
	 */
	public void fetchPrivacyAgreement() {
		addSubscription(ApiClient.getClient(false).create(
				AccountApi.class).getPrivacyArguments()
				.subscribe(new ApiSubscriber<Response<ResponseBody>>(false) {
					@Override
					public void onNext(Response<ResponseBody> stringResponse) {
						handleAgreementResponse(stringResponse);
					}

					@Override
					public boolean onApiError(int code, ErrorMessage errorMsg) {
						loadingLayout.setVisibility(View.GONE);
						ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
						return true;
					}

					@Override
					public boolean onOtherError(Throwable throwable) {
						loadingLayout.setVisibility(View.GONE);
						ToastUtil.show(LoginActivity.this, getString(R.string.network_error));
						return true;
					}

					public void handleAgreementResponse(Response<ResponseBody> resp) {
						String agreement = "";
						try {
							agreement = resp.body().string();
						} catch (IOException e) {
							/* empty */
						}
						loadingLayout.setVisibility(View.GONE);
						if (TextUtils.isEmpty(agreement)) {
							ToastUtil.show(LoginActivity.this, getString(R.string
									.network_error));
						} else {
							privacyAgreementDialog.setVisibility(View.VISIBLE);
							privacyAgreementDialog.setAgreement(agreement);
						}
					}
				}));
	}
}

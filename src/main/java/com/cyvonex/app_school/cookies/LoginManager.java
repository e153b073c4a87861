/*
 * Singleton that logs a user in and out and stores the signed-in user's profile in preferences. A
 * login hook RSA-encrypts the credentials and requests a token. If one is returned, it is
 * registered with ApiClient and the user is fetched with getClient(true). Saving that user writes
 * the profile, rewrites cookies, dispatches LOGIN_SUCCESS and calls dispatchStart. Logout has two
 * steps: onReset marks DOING_LOGOUT and calls dispatchStop, then onSetEnabled cancels pending
 * requests, unbinds the device, clears tokens, revokes the refresh token and calls
 * dispatchStateChanged. Profile fields are keyed by the current user id, so that id must be stored
 * before the other fields.
 */
package com.cyvonex.app_school.cookies;

import android.content.Context;
import android.text.TextUtils;

import com.common.crypto.RsaUtils;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.AccountApi;
import com.cyvonex.app_school.api.UserApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.Login;
import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.push.support.DeviceBindManager;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.callback.EventDispatcher;
import com.cyvonex.sensors.SensorsDataUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Overrides the protected hooks of EventDispatcher and reports every outcome back through its
 * dispatchData, dispatchDataDetail, dispatchStart, dispatchStop and dispatchStateChanged methods.
 */
public class LoginManager extends EventDispatcher {

    /**
     * Sent as the client id on both token requests, and twice in the revocation request.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Sent with both token requests and with the revocation request.
     */
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /**
     * Grant type used by both onLog and onLogDetailed.
     */
    private static final String GRANT_TYPE_PASSWORD = "password";

    /**
     * Token type hint for revocation; the token passed is the stored refresh token.
     */
    private static final String TOKEN_TYPE_REFRESH = "refresh_token";

    /**
     * Public key used to encrypt the account or phone number and the password before they leave
     * the device.
     */
    private static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv7GALkOHJSAJmGlqlOpZ\ntPA5wPoXsz+N46ipRBR/nQqzJCkFrRfVGq0nTWG7BIOdw2nE+XG4K1t1TwPGxcVp\ngqZ5N5oX4EXleElVbZA/t7B+mM4yZlDcYWskM/GiUmxFA8yIUa1rYIXDhN7Nuy2T\nJxB4DzqOwNp+kd8LMn4+BuYmnxPDKM1Wq0+djvKgySVdZzORB79lu6LSeV+EUNeX\nP1NajoE4EohZFo+MAa4VvfPEC38o+x0WJugrUlXBw7AYPcBTx/YF4UCb8RQ5Gjd2\nmBVwAsF8PoLJ2OYLqhZkjEsf0/h80g+L8QoXr+MhHDecVod1Y8Ol/4fQ3ehMMSoR\nGwIDAQAB";

    /**
     * Dispatched only at the end of saveLoginSession, after the profile has been saved and cookies
     * handled.
     */
    private static final int LOGIN_SUCCESS = 11;

    /**
     * Dispatched when the user-info request fails without an API error, or returns a null user.
     */
    private static final int CONNECT_ERROR = 12;

    /**
     * Dispatched when the token response carries an empty access token.
     */
    private static final int INVALID_LOGIN = 14;

    /**
     * Dispatched for any non-API error that ApiSubscriber reports during either token request.
     */
    private static final int CONNECT_OUT_TIME = 31;

    /**
     * Created once in getInstance; later calls return it and ignore the context they pass.
     */
    private static LoginManager instance;

    /**
     * Application context, so the singleton does not hold on to whatever Activity first called
     * getInstance.
     */
    private Context appContext;

    /**
     * Holds the token and user-info requests so clearSubscriptions can cancel them on logout;
     * created lazily by addSubscription.
     */
    private CompositeSubscription subscriptions;

    /**
     * Moves to HAS_LOGIN on success or markLoggedIn, to DOING_LOGOUT in onReset and to HAS_LOGOUT
     * in onSetEnabled; onReset and onSetEnabled read it to avoid repeating a logout.
     */
    private LoginState loginState = LoginState.NONE;

    private LoginManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static LoginManager getInstance(Context context) {
        // Double-checked locking, so only the first caller pays for the lock and only one instance
        // is built.
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 登陆入口
     *
     * @param account
     * @param password
     */
    @Override
    protected void onLog(final String account, final String password) {
        // Login
        addSubscription(ApiClient.getClient(false).create(AccountApi.class).loginByPassword(
                CLIENT_ID,
                CLIENT_SECRET,
                GRANT_TYPE_PASSWORD,
                RsaUtils.encryptStringByPublicKey(account, RSA_PUBLIC_KEY),
                RsaUtils.encryptStringByPublicKey(password, RSA_PUBLIC_KEY))
                .subscribe(new ApiSubscriber(false) {
                    @Override
                    public void onNext(Object o) {
                        // ApiSubscriber hands over a plain Object, so the body is cast to Login
                        // here.
                        handleLogin((Login) o);
                    }

                    @Override
                    public boolean onApiError(int httpCode, ErrorMessage errorMessage) {
                        // A server-side error passes the HTTP status plus the server's own code
                        // and message straight to listeners.
                        LoginManager.getInstance(appContext).dispatchDataDetail(httpCode, errorMessage.getCode(), errorMessage.getErrmsg());
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        // Failures that are not API errors are all reported with the single code
                        // CONNECT_OUT_TIME.
                        LoginManager.getInstance(appContext).dispatchData(CONNECT_OUT_TIME);
                        return true;
                    }

                    public void handleLogin(Login login) {
                        // An empty access token counts as a failed login even though the request
                        // itself succeeded.
                        if (!TextUtils.isEmpty(login.getAccess_token())) {
                            // Tokens are registered before fetchUserInfo because that request is
                            // built with getClient(true).
                            ApiClient.login(login.getAccess_token(), login.getRefresh_token());
                            // The plain account string is passed on so it can be saved after the
                            // user id is known.
                            fetchUserInfo(account, login);
                        } else {
                            LoginManager.getInstance(appContext).dispatchData(INVALID_LOGIN);
                        }
                    }
                }));
    }

    /**
     * 带附加参数的登陆
     *
     * @param phoneNumber
     * @param password
     * @param captchaId
     * @param captchaCode
     */
    @Override
    protected void onLogDetailed(final String phoneNumber, final String password, final String captchaId, final String captchaCode) {
        // Same flow as onLog, but with a captcha. Only the phone number and password are
        // encrypted; the captcha id and code are sent as given.
        addSubscription(ApiClient.getClient(false).create(AccountApi.class).loginWithCaptcha(
                CLIENT_ID,
                CLIENT_SECRET,
                GRANT_TYPE_PASSWORD,
                RsaUtils.encryptStringByPublicKey(phoneNumber, RSA_PUBLIC_KEY),
                RsaUtils.encryptStringByPublicKey(password, RSA_PUBLIC_KEY),
                captchaId,captchaCode)
                .subscribe(new ApiSubscriber(false) {
                    @Override
                    public void onNext(Object o) {
                        handleLogin((Login) o);
                    }

                    @Override
                    public boolean onApiError(int httpCode, ErrorMessage errorMessage) {
                        LoginManager.getInstance(appContext).dispatchDataDetail(httpCode, errorMessage.getCode(), errorMessage.getErrmsg());
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        LoginManager.getInstance(appContext).dispatchData(CONNECT_OUT_TIME);
                        return true;
                    }

                    public void handleLogin(Login login) {
                        if (!TextUtils.isEmpty(login.getAccess_token())) {
                            ApiClient.login(login.getAccess_token(), login.getRefresh_token());
                            // The plain phone number becomes the stored account, exactly as in
                            // onLog.
                            fetchUserInfo(phoneNumber, login);
                        } else {
                            LoginManager.getInstance(appContext).dispatchData(INVALID_LOGIN);
                        }
                    }
                }));
    }

    /**
     * 获取用户信息
     *
     * @param account
     * @param login
     */
    private void fetchUserInfo(final String account, final Login login) {
        // If this request fails, ApiClient.logout undoes the token registration so no
        // half-finished session is left.
        addSubscription(ApiClient.getClient(true).create(UserApi.class).getUser()
                .subscribe(new ApiSubscriber(false) {
                    @Override
                    public void onNext(Object o) {
                        handleUserInfo((UserInfo) o);
                    }

                    @Override
                    public boolean onApiError(int httpCode, ErrorMessage errorMessage) {
                        // API errors are forwarded the same way as in the token requests, and then
                        // the tokens are dropped.
                        LoginManager.getInstance(appContext).dispatchDataDetail(httpCode, errorMessage.getCode(), errorMessage.getErrmsg());
                        ApiClient.logout();
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable throwable) {
                        // Unlike the token request, a transport failure here is reported as
                        // CONNECT_ERROR.
                        LoginManager.getInstance(appContext).dispatchData(CONNECT_ERROR);
                        ApiClient.logout();
                        return true;
                    }

                    public void handleUserInfo(UserInfo userInfo) {
                        // A success with no body is treated like a connection failure.
                        if (userInfo == null) {
                            ApiClient.logout();
                            LoginManager.getInstance(appContext).dispatchData(CONNECT_ERROR);
                        } else {
                            saveLoginSession(account, login, userInfo);
                        }
                    }
                }));
    }

    /**
     * 保存登陆信息
     * @param account
     * @param login
     * @param userInfo
     */
    private void saveLoginSession(String account, Login login, UserInfo userInfo) {

        // Order matters here. saveUserInfo stores the new user id first, and setUserAccount then
        // uses that id as the key suffix for the account.
        reportKidIdToAnalytics(userInfo);
        saveUserInfo(userInfo);
        // An empty account is not written, so any account already stored under this user id stays.
        if (!TextUtils.isEmpty(account)) {
            getInstance(appContext).setUserAccount(account);
        }
        reportLoginSuccess();

        // Cookies are rewritten only when the token just received equals the one held in the
        // accountToken preference.
        if (login.getAccess_token().equals(getInstance(appContext).getAccessToken())) {
            CookieHelper.getInstance(BaseApplication.getInstance()).writeCookies();
        }

        // LOGIN_SUCCESS goes out before the state becomes HAS_LOGIN and before dispatchStart.
        getInstance(appContext).dispatchData(LOGIN_SUCCESS);

        loginState = LoginState.HAS_LOGIN;

        // The same state change and dispatchStart that markLoggedIn performs.
        dispatchStart();
    }

    /**
     * Report kid id for Analytics.
     */
    private void reportKidIdToAnalytics(UserInfo userInfo) {
        JSONObject superProperties = new JSONObject();
        try {
            // Registers the user id as the super property app_kid_id through SensorsDataUtils.
            superProperties.put("app_kid_id", userInfo.getId());
        } catch (JSONException ignored) {
        }
        // If put throws, the JSONException is swallowed and an empty object is registered.
        SensorsDataUtils.registerSuperProperties(appContext, superProperties);
    }

    public void saveUserInfo(UserInfo userInfo) {
        // Must stay first. Every setter below builds its key from getUserId, which reads the id
        // written here. With id 42, for example, the avatar goes under the avatar key with suffix
        // 42.
        getInstance(appContext).setUserId(userInfo.getId());
        getInstance(appContext).setZhName(userInfo.getZh_name());
        getInstance(appContext).setEnName(userInfo.getEn_name());
        getInstance(appContext).setAvatar(userInfo.getAvatar());
        getInstance(appContext).setClassId(userInfo.getClass_id());
        getInstance(appContext).setClassName(userInfo.getClass_name());
        getInstance(appContext).setSchoolId(userInfo.getSchool_id());
        getInstance(appContext).setSchoolName(userInfo.getSchool_name());
        getInstance(appContext).setAge(userInfo.getAge());
        getInstance(appContext).setGender(userInfo.getGender());
        getInstance(appContext).setNewClassId(userInfo.getNew_class_id());
        getInstance(appContext).setGradeNum(userInfo.getGrade_num());
        getInstance(appContext).setClassNum(userInfo.getClass_num());
        getInstance(appContext).setNewClassName(userInfo.getNew_class_name());
        getInstance(appContext).setAvatarUrl(userInfo.getAvatar_url());
        getInstance(appContext).setCrownStatus(userInfo.getCrown_status());
        getInstance(appContext).setInSchool(userInfo.is_in_school());
    }

    /**
     * 登陆成功
     */
    private void reportLoginSuccess() {
        // Fires the school_app_denglu_success trigger event.
        TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_denglu_success"));
    }

    /**
     * Finishes logging out.
     *
     */
    @Override
    protected void onSetEnabled(boolean isFromDeviceLogin) {
        // Runs from any state except HAS_LOGOUT, including NONE and HAS_LOGIN, so it does not
        // require onReset to have run first.
        boolean skipLogout = loginState == LoginState.HAS_LOGOUT;
        if (!skipLogout) {
            // Cancels in-flight login and user-info requests first, so a late response cannot save
            // a session after its data has been cleared.
            clearSubscriptions();
            refreshSession();

            loginState = LoginState.HAS_LOGOUT;

            // The isFromDeviceLogin flag is passed on unchanged to listeners.
            dispatchStateChanged(isFromDeviceLogin);
        }
    }

    /**
     * 退出登陆
     *
     */
    @Override
    protected void onReset() {
        // A second call while logging out, or after logout, is ignored, so dispatchStop fires at
        // most once per logout.
        boolean skipLogout = loginState == LoginState.DOING_LOGOUT ||
                loginState == LoginState.HAS_LOGOUT;
        if (skipLogout) {
            return;
        }

        loginState = LoginState.DOING_LOGOUT;

        // Only announces the logout; tokens and data are cleared later in onSetEnabled.
        dispatchStop();
    }

    /**
     * Get access token.
     */
    public String getAccessToken() {
        // Reads the accountToken preference that setAccessToken and clearLoginData write.
        return SpHelper.getString(AppPreferences.getInstance(appContext).accountToken);
    }

    public void setAccessToken(String accessToken) {
        SpHelper.putString2(AppPreferences.getInstance(appContext).accountToken, accessToken);
    }

    public String getRefreshToken() {
        return SpHelper.getString(AppPreferences.getInstance(appContext).refreshToken);
    }

    public void setRefreshToken(String refreshToken) {
        SpHelper.putString2(AppPreferences.getInstance(appContext).refreshToken, refreshToken);
    }

    private void refreshTokenIfNeeded() {
        // Read before anything is cleared, because clearLoginData blanks the stored refresh token.
        final String refreshToken = getRefreshToken();

        DeviceBindManager.Callback callback = new DeviceBindManager.Callback() {
            @Override
            public void onComplete() {
                // Unbinding has finished, so local login data is cleared here.
                clearLoginData();

                // Revoke account token.
                if (!TextUtils.isEmpty(refreshToken)) {
                    // The revocation is fire-and-forget: errors and results are ignored. It is not
                    // added to subscriptions, so clearSubscriptions does not cancel it.
                    ApiClient.getClient(false).create(AccountApi.class).
                            revokeToken(CLIENT_ID, TOKEN_TYPE_REFRESH,
                                    CLIENT_ID, CLIENT_SECRET, refreshToken).
                            subscribe(new Subscriber<Void>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                }

                                @Override
                                public void onNext(Void aVoid) {
                                    handleResult(aVoid);
                                }

                                public void handleResult(Void result) {
                                }
                            });
                }
            }
        };

        // If unbind returns true, the callback clears data and revokes. If it returns false, data
        // is cleared here and the token revoked only when a refresh token was stored.
        boolean success = DeviceBindManager.getInstance().unbindDevice(appContext, DeviceInfo.peekInstance().getAndroidId(), callback);
        if (!success) {
            clearLoginData();
        }
        // Same revocation as in the callback, sent without waiting for unbinding.
        if (!success && !TextUtils.isEmpty(refreshToken)) {
            // Revoke account token.
            ApiClient.getClient(false).create(AccountApi.class).
                    revokeToken(CLIENT_ID, TOKEN_TYPE_REFRESH,
                            CLIENT_ID, CLIENT_SECRET, refreshToken).
                    subscribe(new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            handleResult(aVoid);
                        }

                        public void handleResult(Void result) {
                        }
                    });
        }
    }

    private void clearLoginData() {
        // Drops the tokens held by ApiClient before blanking the stored copies.
        ApiClient.logout();

        // Clear login data.
        getInstance(appContext).setAccessToken("");
        getInstance(appContext).setRefreshToken("");
        // Blanking the user id means later profile reads use the empty suffix. Entries saved under
        // the old id stay in preferences, ready for the next login with that id.
        getInstance(appContext).setUserId("");
        // Cookies are rewritten after the tokens are blanked, so they reflect the logged-out
        // state.
        CookieHelper.getInstance(BaseApplication.getInstance()).writeCookies();
        resetPreferenceFlags();
    }

    private void resetPreferenceFlags() {
        // Restores the audio speed, network quality and class-result flag to the values written
        // here.
        SpHelper.putInt2(AppPreferences.getInstance(appContext).audioSpeed, 1);
        SpHelper.putInt2(AppPreferences.getInstance(appContext).netQuality, 2);
        SpHelper.putBoolean2(ParentPreferences.getInstance(appContext).showClassResult, true);
    }

    /**
     * Refresh session.
     */
    private void refreshSession() {
        // Logout clearing consists entirely of refreshTokenIfNeeded.
        refreshTokenIfNeeded();
    }

    /**
     * Mark as logged in.
     */
    public void markLoggedIn() {
        // Marks a session as started without any network call, profile save or LOGIN_SUCCESS
        // dispatch.
        loginState = LoginState.HAS_LOGIN;

        dispatchStart();
    }

    /**
     * States traced through onReset, onSetEnabled, saveLoginSession and markLoggedIn.
     */
    enum LoginState {
        NONE,
        HAS_LOGIN,
        DOING_LOGOUT,
        HAS_LOGOUT
    }

    public void setUserId(String userId) {
        // The showingBabyId preference holds the id that every per-user getter and setter uses as
        // its key suffix.
        SpHelper.putString2(ParentPreferences.getInstance(appContext).showingBabyId, userId);
    }

    public String getUserId() {
        return SpHelper.getString(ParentPreferences.getInstance(appContext).showingBabyId);
    }

    public void setUserAccount(String userAccount) {
        // Keyed by the current user id, so it must run after setUserId.
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).phoneNumber, getUserId(), userAccount);
    }

    public String getNewClassId() {
        // Returns the entry stored for the current user id.
        return SpHelper.getStringWithSuffix(ParentPreferences.getInstance(appContext).newClassId, getUserId());
    }

    public void setNewClassId(String newClassId) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).newClassId, getUserId(), newClassId);
    }

    public void setEnName(String enName) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).englishName, getUserId(), enName);
    }

    public String getZhName() {
        return SpHelper.getStringWithSuffix(ParentPreferences.getInstance(appContext).chineseName, getUserId());
    }

    public void setZhName(String zhName) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).chineseName, getUserId(), zhName);
    }

    public String getAvatar() {
        return SpHelper.getStringWithSuffix(ParentPreferences.getInstance(appContext).avatar, getUserId());
    }

    public void setAvatar(String avatar) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).avatar, getUserId(), avatar);
    }

    public void setClassId(String classId) {
        // Reads showingBabyId directly, the same preference getUserId reads, so the suffix matches
        // the other setters.
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).classId, SpHelper.getString(ParentPreferences.getInstance(appContext).showingBabyId), classId);
    }

    public void setSchoolId(String schoolId) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).schoolId, getUserId(), schoolId);
    }

    public String getSchoolName() {
        return SpHelper.getStringWithSuffix(ParentPreferences.getInstance(appContext).schoolName, getUserId());
    }

    public void setSchoolName(String schoolName) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).schoolName, getUserId(), schoolName);
    }

    public void setClassName(String className) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).className, getUserId(), className);
    }

    public int getAge() {
        // Defaults to 0 when nothing is stored for this user.
        return SpHelper.getIntWithSuffix(ParentPreferences.getInstance(appContext).age, getUserId(), 0);
    }

    public void setAge(int age) {
        SpHelper.putIntWithSuffix(ParentPreferences.getInstance(appContext).age, getUserId(), age);
    }

    public int getGender() {
        // Defaults to -1 when nothing is stored for this user.
        return SpHelper.getIntWithSuffix(ParentPreferences.getInstance(appContext).gender, getUserId(), -1);
    }

    public void setGender(int gender) {
        SpHelper.putIntWithSuffix(ParentPreferences.getInstance(appContext).gender, getUserId(), gender);
    }

    public void setGradeNum(int gradeNum) {
        SpHelper.putIntWithSuffix(ParentPreferences.getInstance(appContext).grade, getUserId(), gradeNum);
    }

    public void setClassNum(int classNum) {
        SpHelper.putIntWithSuffix(ParentPreferences.getInstance(appContext).classType, getUserId(), classNum);
    }

    public int getGradeNum() {
        // Defaults to 1 when nothing is stored for this user.
        return SpHelper.getIntWithSuffix(ParentPreferences.getInstance(appContext).grade, getUserId(), 1);
    }

    public int getClassNum() {
        // Defaults to 1 when nothing is stored for this user.
        return SpHelper.getIntWithSuffix(ParentPreferences.getInstance(appContext).classType, getUserId(), 1);
    }

    public void setNewClassName(String classNumberName) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).newClassName, getUserId(), classNumberName);
    }

    public String getNewClassName() {
        return SpHelper.getStringWithSuffix(ParentPreferences.getInstance(appContext).newClassName, getUserId());
    }

    public String getAvatarUrl() {
        return SpHelper.getStringWithSuffix(ParentPreferences.getInstance(appContext).avatarUrl, getUserId());
    }

    public void setAvatarUrl(String avatarUrl) {
        SpHelper.putStringWithSuffix(ParentPreferences.getInstance(appContext).avatarUrl, getUserId(), avatarUrl);
    }

    public int getCrownStatus() {
        // Defaults to 0 when nothing is stored for this user.
        return SpHelper.getIntWithSuffix(ParentPreferences.getInstance(appContext).crownStatus, getUserId(), 0);
    }

    public void setCrownStatus(int crownStatus) {
        SpHelper.putIntWithSuffix(ParentPreferences.getInstance(appContext).crownStatus, getUserId(), crownStatus);
    }

    public boolean isInSchool() {
        // No default is passed, so SpHelper's own default applies when nothing is stored.
        return SpHelper.getBooleanWithSuffix(ParentPreferences.getInstance(appContext).inSchool, getUserId());
    }

    public void setInSchool(boolean isInSchool) {
        SpHelper.putBooleanWithSuffix(ParentPreferences.getInstance(appContext).inSchool, getUserId(), isInSchool);
    }


    /**
     * 添加Subscription到本地集合中
     *
     * @param subscription
     */
    private void addSubscription(Subscription subscription) {
        // Created on first use, so no composite exists until a login starts.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    /**
     * 结束Subscription
     */
    private void clearSubscriptions() {
        if (subscriptions != null) {
            // clear() unsubscribes and removes every held request but leaves the composite usable
            // for later logins, unlike unsubscribe().
            subscriptions.clear();
        }
    }
}

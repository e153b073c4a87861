/*
 * Retrofit requests for signing in and managing an account, each returning an RxJava Observable.
 * Password sign-in and captcha sign-in post form fields to the same OAuth token endpoint, and
 * revokeToken ends a session by its token. Registering and resetting a password each have their
 * own SMS-code request and a verify request before the final one.
 */
package com.cyvonex.app_school.api;

import com.cyvonex.app_school.bean.Account;
import com.cyvonex.app_school.bean.InvitationCodeVerifyInfo;
import com.cyvonex.app_school.bean.Login;
import com.cyvonex.app_school.bean.PhoneCaptcha;
import com.cyvonex.app_school.bean.RegisterInfo;
import com.cyvonex.app_school.bean.ResetPwdInfo;
import com.cyvonex.app_school.bean.SmsCodeVerifyInfo;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Sign-in and account requests. The real paths are not known; these are chosen in UserApi's style.
 * The first String of a request is the app's key, sent as the X-App-Key header.
 */
public interface AccountApi {
    /**
     * The username field carries the account the user typed. The grant type and client credentials
     * come from the caller and are not fixed here.
     */
    @FormUrlEncoded
    @POST("/api/v1/oauth/token")
    Observable<Login> loginByPassword(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                      @Field("grant_type") String grantType, @Field("username") String account,
                                      @Field("password") String password);

    /**
     * Same endpoint as loginByPassword plus two fields. The secret must be the one sent with the
     * captcha image the user read, paired with the code the user typed for that image.
     */
    @FormUrlEncoded
    @POST("/api/v1/oauth/token")
    Observable<Login> loginWithCaptcha(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                       @Field("grant_type") String grantType, @Field("username") String account,
                                       @Field("password") String password, @Field("secret") String captchaId,
                                       @Field("captcha") String captchaCode);

    /**
     * Only success or failure matters, so the body is Void. The hint names which kind of token is
     * being revoked.
     */
    @FormUrlEncoded
    @POST("/api/v1/oauth/revoke")
    Observable<Void> revokeToken(@Header("X-App-Key") String appKey, @Field("token_type_hint") String tokenType,
                                 @Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                 @Field("token") String token);

    /**
     * The image comes as the body, its secret as the X-Captcha-Secret header.
     */
    @GET("/api/v1/captcha")
    Observable<Response<ResponseBody>> getCaptcha(@Header("X-App-Key") String appKey,
                                                  @Header("Cache-Control") String cacheControl);

    /**
     * The agreement text comes back as the raw body without parsing, and, unlike most requests
     * here, no app key is sent.
     */
    @GET("/api/v1/agreement/user")
    Observable<Response<ResponseBody>> getRegisterArguments();

    @GET("/api/v1/agreement/privacy")
    Observable<Response<ResponseBody>> getPrivacyArguments();

    /**
     * The body is a prebuilt RequestBody, so the caller decides its content and encoding.
     */
    @POST("/api/v1/sms/register")
    Observable<PhoneCaptcha> sendRegisterCaptcha(@Header("X-App-Key") String appKey, @Body RequestBody body);

    @POST("/api/v1/sms/reset")
    Observable<PhoneCaptcha> sendResetCaptcha(@Header("X-App-Key") String appKey, @Body RequestBody body);

    /**
     * InvitationCodeVerifyInfo extends SmsCodeVerifyInfo, so this request carries the SMS code
     * check as well as the invitation code.
     */
    @POST("/api/v1/account/invitation/verify")
    Observable<Void> verifyInvitationCode(@Header("X-App-Key") String appKey, @Body InvitationCodeVerifyInfo info);

    @POST("/api/v1/sms/reset/verify")
    Observable<Void> verifyResetSmsCode(@Header("X-App-Key") String appKey, @Body SmsCodeVerifyInfo info);

    @POST("/api/v1/account/register")
    Observable<Account> registerAccount(@Header("X-App-Key") String appKey, @Body RegisterInfo info);

    /**
     * Answers with a PhoneCaptcha, the same type the SMS code requests return.
     */
    @POST("/api/v1/account/password/reset")
    Observable<PhoneCaptcha> resetPassword(@Header("X-App-Key") String appKey, @Body ResetPwdInfo info);
}

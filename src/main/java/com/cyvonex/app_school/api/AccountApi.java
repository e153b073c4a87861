package com.cyvonex.app_school.api;

import com.cyvonex.app_school.bean.Login;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Sign-in and account requests. The real paths are not known; these are chosen in UserApi's style.
 * The first String of a request is the app's key, sent as the X-App-Key header.
 */
public interface AccountApi {
    @FormUrlEncoded
    @POST("/api/v1/oauth/token")
    Observable<Login> loginByPassword(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                      @Field("grant_type") String grantType, @Field("username") String account,
                                      @Field("password") String password);

    @FormUrlEncoded
    @POST("/api/v1/oauth/token")
    Observable<Login> loginWithCaptcha(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                       @Field("grant_type") String grantType, @Field("username") String account,
                                       @Field("password") String password, @Field("secret") String captchaId,
                                       @Field("captcha") String captchaCode);

    @FormUrlEncoded
    @POST("/api/v1/oauth/revoke")
    Observable<Void> revokeToken(@Header("X-App-Key") String appKey, @Field("token_type_hint") String tokenType,
                                 @Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                 @Field("token") String token);
}

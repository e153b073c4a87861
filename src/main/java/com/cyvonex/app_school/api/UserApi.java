/*
 * Retrofit endpoints for the current user's account that return RxJava Observables; the profile is
 * read from version 1 of /me while creating and updating use version 2, and calls typed Void
 * ignore the response body.
 */
package com.cyvonex.app_school.api;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

import com.cyvonex.app_school.bean.GetLessonResultInfo;
import com.cyvonex.app_school.bean.Migration;
import com.cyvonex.app_school.bean.StopShowGetLessonInfo;
import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.bean.UserInfo4Add;

import rx.Observable;

public interface UserApi {
    @GET("/api/v1/me")
    Observable<UserInfo> getUser();

    @PUT("/api/v2/me")
    Observable<Void> updateUser(@Body RequestBody body);

    @POST("/api/v2/account/migration/school")
    Observable<Void> migrateSchool(@Body Migration migrationBody);

    @PUT("/api/v1/app/dino/landing/reminder")
    Observable<Void> stopReminder(@Body StopShowGetLessonInfo body);

    /**
     * POST creates the profile at the same path that PUT updates.
     */
    @POST("/api/v2/me")
    Observable<Void> createUser(@Body UserInfo4Add userInfo);

    @GET("/api/v1/app/dino/landing/reminder")
    Observable<GetLessonResultInfo> getLandingReminder();
}

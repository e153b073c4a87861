package com.cyvonex.app_school.api;

import com.cyvonex.app_school.achievement.model.CommitResult;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.PicBookReadInfo;
import com.cyvonex.app_school.bean.SharePlatformInfo;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.picturebookinfo.bean.PicbookInfo;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Picture books. The real server's paths are not in the app; these are chosen in UserApi's style:
 * GET /api/v1/picbooks/{id} (the book's page), GET /api/v1/picbooks/{id}/detail (its pages and
 * questions), POST /api/v1/picbooks/{id}/read (a finished reading), POST /api/v1/lessons/{id}/share
 * and GET /api/v1/app/lesson/ending/ad.
 */
public interface PicBookApi {
    @GET("/api/v1/picbooks/{id}")
    Observable<PicbookInfo> getPicbookInfo(@Path("id") String lessonId);

    @GET("/api/v1/picbooks/{id}/detail")
    Observable<PicBookDetailBean> getLessonDetailById(@Path("id") String lessonId);

    @POST("/api/v1/picbooks/{id}/read")
    Observable<CommitResult.ShareBean> submitReadRecord(@Path("id") String lessonId, @Body PicBookReadInfo readInfo);

    @GET("/api/v1/app/lesson/ending/ad")
    Observable<AdInfo> getLessonEndingAd();

    @POST("/api/v1/lessons/{id}/share")
    Observable<Void> shareLesson(@Path("id") String lessonId, @Body SharePlatformInfo platform);
}

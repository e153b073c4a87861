package com.cyvonex.app_school.api;

import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.PicBookTrackRequestInfo;
import com.cyvonex.app_school.bean.SharePlatformInfo;
import com.cyvonex.app_school.bean.SyncFileRequestInfo;
import com.cyvonex.app_school.bean.UploadFileInfo;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

/**
 * Picture books on the backend. The interface is not in the first commit, so its paths are chosen
 * here in UserApi's style: /api/v1/picbooks/{id}/tape and /evaluation (a book's pages to record or
 * evaluate, and the finished recording submitted), /api/v1/files/tokens and /api/v1/files/sync
 * (upload tokens, then the uploaded files' hashes), /api/v1/audiobooks/{id}/share,
 * /api/v1/ads/record.
 */
public interface PicBookApi {
    @GET("/api/v1/picbooks/{id}/evaluation")
    Observable<PicBookInfo> getPicBookEvaluation(@Path("id") String id);

    @GET("/api/v1/picbooks/{id}/tape")
    Observable<PicBookInfo> getPicBookTape(@Path("id") String id);

    @POST("/api/v1/files/tokens")
    Observable<List<PicBookInfo.TokenInfo>> getAudioBookUploadTokens(@Body UploadFileInfo fileInfo);

    @POST("/api/v1/files/sync")
    Observable<Void> syncFiles(@Body SyncFileRequestInfo syncFileInfo);

    @POST("/api/v1/picbooks/{id}/evaluation")
    Observable<AudioBookShareInfo> submitEvaluation(@Path("id") String id, @Body PicBookTrackRequestInfo requestInfo);

    @POST("/api/v1/picbooks/{id}/tape")
    Observable<AudioBookShareInfo> submitTape(@Path("id") String id, @Body PicBookTrackRequestInfo requestInfo);

    @POST("/api/v1/audiobooks/{id}/share")
    Observable<Void> shareAudiobook(@Path("id") String id, @Body SharePlatformInfo info);

    @GET("/api/v1/ads/record")
    Observable<AdInfo> getRecordAd();
}

package com.cyvonex.app_school.api;

import com.cyvonex.app_school.achievement.model.CommitResult;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.bean.EvaluationBooksBean;
import com.cyvonex.app_school.bean.EvaluationOneBookBean;
import com.cyvonex.app_school.bean.PicBookHomeworkAnswers;
import com.cyvonex.app_school.bean.PicBookHomeworkResultInfo;
import com.cyvonex.app_school.bean.PicBookReadInfo;
import com.cyvonex.app_school.bean.PicBookTrackRequestInfo;
import com.cyvonex.app_school.bean.RecordBooksBean;
import com.cyvonex.app_school.bean.RecordOneBookBean;
import com.cyvonex.app_school.bean.SharePlatformInfo;
import com.cyvonex.app_school.bean.SyncFileRequestInfo;
import com.cyvonex.app_school.bean.UploadFileInfo;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.picturebookinfo.bean.PicbookInfo;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Picture books. The real server's paths are not in the app; these are chosen in UserApi's style:
 * GET /api/v1/picbooks/{id} (the book's page), GET /api/v1/picbooks/{id}/detail (its pages and
 * questions), POST /api/v1/picbooks/{id}/read (a finished reading), /api/v1/picbooks/{id}/tape and
 * /evaluation (a book's pages to record or evaluate, and the finished recording submitted),
 * /api/v1/files/tokens and /api/v1/files/sync (upload tokens, then the uploaded files' hashes),
 * GET and POST /api/v1/picbooks/{id}/exercise (a book's exercise: its questions, and the answers
 * handed in), POST /api/v1/lessons/{id}/answers (a lesson's answers, for its stars),
 * POST /api/v1/lessons/{id}/share, /api/v1/audiobooks/{id}/share, GET /api/v1/app/lesson/ending/ad
 * and /api/v1/ads/record; the pupil's own: GET /api/v1/me/audiobooks and /api/v1/me/evaluations
 * (the books recorded or evaluated, a page at a time; with a book id, that book's records) and
 * DELETE /api/v1/audiobooks/{id}.
 */
public interface PicBookApi {
    @GET("/api/v1/picbooks/{id}")
    Observable<PicbookInfo> getPicbookInfo(@Path("id") String lessonId);

    @GET("/api/v1/picbooks/{id}/detail")
    Observable<PicBookDetailBean> getLessonDetailById(@Path("id") String lessonId);

    @POST("/api/v1/picbooks/{id}/read")
    Observable<CommitResult.ShareBean> submitReadRecord(@Path("id") String lessonId, @Body PicBookReadInfo readInfo);

    @GET("/api/v1/picbooks/{id}/exercise")
    Observable<PicBookDetailBean> getPicBookExercise(@Path("id") String lessonId);

    @POST("/api/v1/picbooks/{id}/exercise")
    Observable<PicBookHomeworkResultInfo> submitHomeworkAnswers(@Path("id") String lessonId, @Body PicBookHomeworkAnswers answers);

    @POST("/api/v1/lessons/{id}/answers")
    Observable<CommitResult> submitLessonAnswers(@Path("id") String lessonId, @Body ArrayList<AnswerBean> answers);

    @GET("/api/v1/app/lesson/ending/ad")
    Observable<AdInfo> getLessonEndingAd();

    @POST("/api/v1/lessons/{id}/share")
    Observable<Void> shareLesson(@Path("id") String lessonId, @Body SharePlatformInfo platform);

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
    @GET("/api/v1/me/audiobooks")
    Observable<RecordBooksBean> getRecordBooks(@Query("offset") String offset, @Query("limit") String limit);

    @GET("/api/v1/me/evaluations")
    Observable<EvaluationBooksBean> getEvaluationBooks(@Query("offset") String offset, @Query("limit") String limit);

    @GET("/api/v1/me/audiobooks/{bookId}")
    Observable<ArrayList<RecordOneBookBean>> getRecordBookDetail(@Path("bookId") int bookId);

    @GET("/api/v1/me/evaluations/{bookId}")
    Observable<ArrayList<EvaluationOneBookBean>> getEvaluationBookDetail(@Path("bookId") int bookId);

    @DELETE("/api/v1/audiobooks/{id}")
    Observable<Void> deleteAudiobook(@Path("id") int id);
}

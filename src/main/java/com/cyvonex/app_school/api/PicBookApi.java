package com.cyvonex.app_school.api;

import com.cyvonex.app_school.bean.EvaluationBooksBean;
import com.cyvonex.app_school.bean.EvaluationOneBookBean;
import com.cyvonex.app_school.bean.RecordBooksBean;
import com.cyvonex.app_school.bean.RecordOneBookBean;

import java.util.ArrayList;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Picture books. The real server's paths are not in the app; these are chosen in UserApi's style:
 * GET /api/v1/me/audiobooks and /api/v1/me/evaluations (the books the pupil recorded or had
 * evaluated, a page at a time), GET /api/v1/me/audiobooks/{bookId} and
 * /api/v1/me/evaluations/{bookId} (one book's recordings or evaluations), DELETE
 * /api/v1/audiobooks/{id} (a recording).
 */
public interface PicBookApi {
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

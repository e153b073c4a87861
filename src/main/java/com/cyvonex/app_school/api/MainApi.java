package com.cyvonex.app_school.api;

import com.cyvonex.app_school.bean.AvatarUploadInfo;
import com.cyvonex.app_school.bean.BindDeviceBean;
import com.cyvonex.app_school.bean.Course;
import com.cyvonex.app_school.bean.SyncAvatarInfo;
import com.cyvonex.app_school.bean.SyncAvatarResult;
import com.cyvonex.app_school.bean.UnbindDeviceBean;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.bean.UserOralEnglishRankInfo;
import com.cyvonex.app_school.bean.UserReadRankInfo;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;

import java.util.ArrayList;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

/**
 * The app's other requests. The real paths are not known; these are chosen in UserApi's style.
 * A String appKey is sent as the X-App-Key header. A lesson is GET /api/v1/lessons/{id}; ranks are\n * /api/v1/rankings/read and /evaluation; a photo avatar asks POST /api/v1/me/avatar/token, then\n * reports the upload to /api/v1/me/avatar/sync.
 */
public interface MainApi {
    @GET("/api/v1/app/upgrade")
    Observable<Upgrade> getUpgradeInfo(@Header("X-App-Key") String appKey);

    @POST("/api/v1/device/bind")
    Observable<Void> bindDevice(@Body BindDeviceBean bean);

    @POST("/api/v1/device/unbind")
    Observable<Void> unbindDevice(@Body UnbindDeviceBean bean);

    /** type "klass": the pupils of the user's class. */
    @GET("/api/v1/rankings/read")
    Observable<ArrayList<UserReadRankInfo>> getReadRankings(@Query("type") String type);

    @GET("/api/v1/rankings/evaluation")
    Observable<ArrayList<UserOralEnglishRankInfo>> getEvaluationRankings(@Query("type") String type);

    /** Posts to a full URL the server gave, such as a gift's claim link. */
    @POST
    Observable<Void> uploadFile(@Url String url, @Body RequestBody body);

    @GET("/api/v1/lessons/{id}")
    Observable<Course> getLessonDetail(@Path("id") String lessonId);

    @POST("/api/v1/me/avatar/token")
    Observable<PicBookInfo.TokenInfo> getAvatarUploadToken(@Body AvatarUploadInfo info);

    @POST("/api/v1/me/avatar/sync")
    Observable<SyncAvatarResult> syncAvatar(@Body SyncAvatarInfo info);
}

package com.cyvonex.app_school.network.api;

import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.bean.SelectTypesBean;
import com.cyvonex.app_school.bean.Upgrade;

import java.util.Map;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * The home screen's requests. The real paths are not known; these are chosen in UserApi's style.
 * The upgrade check is api.MainApi's, under another name.
 */
public interface HomeApi {
    @GET("/api/v1/app/upgrade")
    Observable<Upgrade> getAndroidVersion(@Header("X-App-Key") String appKey);

    @GET("/api/v1/app/config")
    Observable<Response<ResponseBody>> getLaunchConfig();

    @GET("/api/v1/lessons")
    Observable<FinishedMission> getLessons(@Query("status") String status, @Query("offset") String offset,
                                           @Query("limit") String limit, @QueryMap Map<String, String> filters);

    @GET("/api/v1/lessons/filters")
    Observable<List<SelectTypesBean>> getLessonFilters(@Query("status") String status);
}

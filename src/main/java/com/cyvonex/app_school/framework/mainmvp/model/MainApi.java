/*
 * Static helpers that each create a HomeApi service from ApiClient, start one request and
 * subscribe the caller's ApiSubscriber to it. The Subscription is returned so the caller can keep
 * track of it; the main presenter hands each one to its activity. Each request takes its results
 * and errors through the subscriber alone.
 */
package com.cyvonex.app_school.framework.mainmvp.model;

import okhttp3.ResponseBody;

import retrofit2.Response;

import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.bean.SelectTypesBean;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.network.api.HomeApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;

import java.util.HashMap;
import java.util.List;

import rx.Subscription;

public class MainApi {

    /**
     * 首页升级
     */
    public static Subscription fetchUpgrade(ApiSubscriber<Upgrade> subscriber) {
        return ApiClient.getClient(false)
                .create(HomeApi.class)
                .getAndroidVersion("YOUR_APP_KEY")
                .subscribe(subscriber);
    }

    /**
     * 首页拉取配置信息
     */
    public static Subscription fetchHomeConfig(ApiSubscriber<Response<ResponseBody>> subscriber) {
        return ApiClient.getClient(true)
                .create(HomeApi.class)
                .getLaunchConfig()
                .subscribe(subscriber);
    }

    /**
     * 已完成课程
     */
    public static Subscription fetchFinishedMissions(int status, int pageNum, int pageSize, HashMap<String, String> params, ApiSubscriber<FinishedMission> subscriber) {
        // The second argument is the product of page number and page size: pageNum 2 with pageSize
        // 20 sends "40", and pageSize itself goes as the third argument. The status and the
        // caller's filter map are passed through unchanged.
        return ApiClient.getClient(true)
                .create(HomeApi.class)
                .getLessons(String.valueOf(status), String.valueOf(pageNum * pageSize), String.valueOf(pageSize), params)
                .subscribe(subscriber);
    }

    /**
     * 已完成课程筛选条件
     */
    public static Subscription fetchSelectTypes(int status, ApiSubscriber<List<SelectTypesBean>> subscriber) {
        // Filter options are fetched per status, so each list status can have its own set of
        // filter types.
        return ApiClient.getClient(true)
                .create(HomeApi.class)
                .getLessonFilters(String.valueOf(status))
                .subscribe(subscriber);
    }

}

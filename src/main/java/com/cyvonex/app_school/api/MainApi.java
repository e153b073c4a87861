package com.cyvonex.app_school.api;

import com.cyvonex.app_school.bean.BindDeviceBean;
import com.cyvonex.app_school.bean.UnbindDeviceBean;

import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The app's other requests. The real paths are not known; these are chosen in UserApi's style.
 */
public interface MainApi {
    @POST("/api/v1/device/bind")
    Observable<Void> bindDevice(@Body BindDeviceBean bean);

    @POST("/api/v1/device/unbind")
    Observable<Void> unbindDevice(@Body UnbindDeviceBean bean);
}

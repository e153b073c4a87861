/*
 * Fetches one picture-book lesson's detail through the API client and passes the outcome to the
 * view. A loaded detail goes to showBookDetail, an API error code goes to showErrorCode, and any
 * other failure goes to showLoadError. A null detail instead dispatches 31 through LoginManager
 * and leaves the view untouched. Every view call is guarded, so the view may be null by the time
 * the response arrives. The returned Subscription is the caller's handle on the request.
 */
package com.cyvonex.app_school.picturebook.mvp;

import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;

import rx.Subscription;

public class PicBookDetailPresenter extends BasePresenter<PicBookDetailView> {
    public PicBookDetailPresenter(PicBookDetailView view) {
        super(view);
    }

    public Subscription loadBookDetail(String lessonId) {
        return ApiClient.getClient(true).create(PicBookApi.class)
                .getLessonDetailById(lessonId)
                .subscribe(new ApiSubscriber(true) {
                    @Override
                    public void onNext(Object o) {
                        // The item arrives untyped, and this cast assumes the API emits
                        // PicBookDetailBean; any other payload type throws ClassCastException
                        // here.
                        onDetailLoaded((PicBookDetailBean) o);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage message) {
                        if (view != null) {
                            view.showErrorCode(code);
                        }
                        // This handler returns false while onOtherError returns true; the
                        // ApiSubscriber base class decides what each return value means.
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (view != null) {
                            view.showLoadError();
                        }
                        return true;
                    }

                    public void onDetailLoaded(PicBookDetailBean detail) {
                        // A successful call with an empty body lands here, so the view gets no
                        // detail and no error callback.
                        if (detail == null) {
                            LoginManager.getInstance(getContext())
                                    .dispatchData(31);
                            return;
                        }
                        if (view != null) {
                            view.showBookDetail(detail);
                        }
                    }
                });
    }

}

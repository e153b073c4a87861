/*
 * Fetches one lesson's details for the video screen and passes the result to its
 * CourseVideoControl view. requestCourse subscribes to MainApi.getLessonDetail and returns the
 * Subscription to the caller. A course goes to setCourse, an API error code goes to setPosition,
 * and any other failure goes to release.
 */
package com.cyvonex.app_school.video.presenter;

import android.content.Context;

import com.cyvonex.app_school.bean.Course;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.MainApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.video.control.CourseVideoControl;

import rx.Subscription;

public class VideoPresenter extends BasePresenter<CourseVideoControl>{
    public VideoPresenter(CourseVideoControl view) {
        super(view);
    }

    public Subscription requestCourse(String courseId) {
        return ApiClient.getClient(true)
                .create(MainApi.class)
                .getLessonDetail(courseId)
                .subscribe(new ApiSubscriber<Course>(true) {
                    @Override
                    public void onNext(Course course) {
                        // All successful responses go through handleCourse, which splits a null
                        // body from a real course.
                        handleCourse(course);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        // The API error code is passed on as the position argument, and the view
                        // shows a server error for it.
                        if (view != null)
                            view.setPosition(code);
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        // Failures other than API errors reach the view as release, which shows a
                        // network error.
                        if (view != null) {
                            view.release();
                        }
                        return true;
                    }

                    public void handleCourse(final Course course) {
                        // A null course is not sent to the view; LoginManager is notified with
                        // dispatchData(31) instead, and the screen keeps its loading view.
                        if (course == null) {
                            LoginManager.getInstance(getContext()).dispatchData(31);
                        } else {
                            if (view != null)
                                view.setCourse(course);

                        }
                    }
                });
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }
}

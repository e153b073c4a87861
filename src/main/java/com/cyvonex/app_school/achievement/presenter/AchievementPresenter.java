/*
 * Submits a unit's answer list through PicBookApi and hands the outcome back to the attached
 * TaskCompleteView. commitAnswers builds the request, subscribes to it at once and returns the
 * Subscription so the caller can cancel it later. The anonymous ApiSubscriber splits the outcome
 * into success, API error and other error. Every callback checks view for null because the view
 * can be detached while the request is still pending.
 */
package com.cyvonex.app_school.achievement.presenter;

import android.content.Context;

import com.cyvonex.app_school.achievement.model.CommitResult;
import com.cyvonex.app_school.achievement.view.TaskCompleteView;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;

import java.util.ArrayList;

import rx.Subscription;

/**
 * ClassName:AchievementPresenter
 */
public class AchievementPresenter extends BasePresenter<TaskCompleteView> {


    public AchievementPresenter(TaskCompleteView view) {
        super(view);
    }

    /**
     * unitId and testbeans are passed unchanged to submitLessonAnswers, and subscribe is called
     * here rather than by the caller, who only receives the resulting Subscription.
     */
    public Subscription commitAnswers(String unitId, ArrayList<AnswerBean> testbeans){

        return ApiClient.getClient(true)
                .create(PicBookApi.class)
                .submitLessonAnswers(unitId,testbeans)
                .subscribe(new ApiSubscriber<CommitResult>(true) {
                    @Override
                    public void onSuccess(CommitResult data) {
                        handleResult(data);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        // The boolean goes back to ApiSubscriber, and that class decides what it
                        // means for any further error handling, so changing it changes that
                        // follow-up.
                        if (view != null) {
                            view.showLoading2();
                        }
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (view != null) {
                            view.hideLoading();
                        }
                        return true;
                    }

                    public void handleResult(CommitResult data) {
                        // A null body never reaches the view; it is handed to
                        // LoginManager.dispatchData with the code 31 instead, so onCommitResult
                        // only receives non-null results.
                        if (data == null) {
                            LoginManager.getInstance(BaseApplication.getInstance()).dispatchData(31);
                        } else {
                            if (view != null) {
                                view.onCommitResult(data);
                            }
                        }
                    }
                });
    }

    /**
     * This override and detachView only delegate to BasePresenter, so behaviour is the same as
     * without them.
     */
    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public void detachView() {
        super.detachView();
    }
}

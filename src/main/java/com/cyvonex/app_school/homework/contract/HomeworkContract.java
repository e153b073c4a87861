/*
 * Defines the contract between the session presenter and each per-question presenter. The question
 * presenter receives a question and lifecycle calls, and reports answers, result levels and errors
 * back through the nested HomeworkPresenter.
 */
package com.cyvonex.app_school.homework.contract;

import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;

/**
 * Per-question presenter. HomeworkPresenterImpl calls setPresenter, showQuestion, pause, resume
 * and stop, and receives answers and errors back through HomeworkPresenter.
 */
public interface HomeworkContract {
    void setPresenter(HomeworkPresenter presenter);

    void showQuestion(PicBookDetailBean.QuestionsBean question, boolean isLastQuestion);

    void pause();
    void resume();
    void stop();

    interface HomeworkPresenter {
        void onNext();
        void showResult(int mode, ResultLevel resultLevel);

        void onAnswer(AnswerBean answer);
        void onError(ErrorType errorType);
    }


    enum ErrorType {
        NET_ERROR,
        SERVER_ERROR,
    }

    /**
     * Each level except NONE maps to a result image in HomeworkPresenterImpl; NONE hides the
     * overlay instead.
     */
    enum ResultLevel {
        NONE,
        OOPS,
        LISTEN_AGAIN,
        YOU_CAN_DO_BETTER,
        GRATE_JOB,
        EXCELLENT,
        FANTASTIC
    }
}

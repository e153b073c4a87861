/*
 * Base view type for question fragments: it receives its per-question presenter, and
 * HomeworkPresenterImpl calls onViewReady on it when releasing.
 */
package com.cyvonex.app_school.homework.contract;

import com.cyvonex.app_school.mvp.BaseView;

public interface BaseHomeworkView extends BaseView {

    void setContractPresenter(HomeworkContract presenter);

    void onViewReady();
}

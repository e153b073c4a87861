/*
 * Callbacks through which the task-complete screen receives the commit result and changes to its
 * loading state.
 */
package com.cyvonex.app_school.achievement.view;

import com.cyvonex.app_school.achievement.model.CommitResult;
import com.cyvonex.app_school.mvp.BaseView;

public interface TaskCompleteView extends BaseView {
    void onCommitResult(CommitResult result);

    void showLoading2();
    void hideLoading();
}

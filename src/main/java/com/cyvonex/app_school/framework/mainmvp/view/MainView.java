/*
 * Callbacks a presenter uses to drive the main screen. They switch the loading, network-error,
 * empty, retry and content states on or off, and hand over raw JSON for records and responses.
 * They also deliver typed results: an upgrade, a lesson result, share details, or a finished
 * mission with an id.
 */
package com.cyvonex.app_school.framework.mainmvp.view;

import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.bean.GetLessonResultInfo;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.mvp.BaseView;

import org.json.JSONObject;

public interface MainView extends BaseView {

    void showLoading();

    void hideLoading();

    void showNetworkError();

    void showEmpty();

    void hideEmpty();

    void showRetry();

    void hideRetry();

    void onLoadStart();

    void onLoadEnd();

    void showContent();

    void hideContent();

    void showRecord(final JSONObject jsonObject);

    void showResponse(final JSONObject jsonObject);

    void showShareDialog(final String email, final String phone, final String appLink, final String shareTitle);

    void showUpgrade(final Upgrade upgrade);

    void showLessonResult(GetLessonResultInfo lessonResultInfo);

    void showFinishedMission(FinishedMission finishedMission, int id);
}

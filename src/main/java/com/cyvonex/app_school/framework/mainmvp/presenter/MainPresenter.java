/*
 * Drives the main screen in two parts. On start it registers a login message listener and runs a
 * chain of requests: launch config, then user info, then landing reminder, then upgrade info. Each
 * step starts the next one whether it succeeds or fails, and the chain ends at the upgrade check.
 * The parsed config is written into preferences (H5 URLs, picbook recording settings, splash ad
 * cache) and passed to the view. Once the upgrade check passes, onUserReady applies the user and
 * may show the lesson result, then a gift or a landing ad, with dialogShowing and giftDeferred
 * holding the gift back until onDialogClosed. The second part pages and filters lesson lists per
 * status, keeping their state in maps keyed by status, with in-flight flags that stop duplicate
 * requests.
 */
package com.cyvonex.app_school.framework.mainmvp.presenter;

import android.text.TextUtils;
import android.widget.Button;

import okhttp3.ResponseBody;

import retrofit2.Response;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.bean.GetLessonResultInfo;
import com.cyvonex.app_school.bean.SelectTypesBean;
import com.cyvonex.app_school.bean.StopShowGetLessonInfo;
import com.cyvonex.app_school.bean.Upgrade;
import com.cyvonex.app_school.bean.UserInfo;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.framework.mainmvp.model.MainApi;
import com.cyvonex.app_school.framework.mainmvp.view.MainActivity;
import com.cyvonex.app_school.framework.mainmvp.view.MainView;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.UserApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.preferences.ParentPreferences;
import com.cyvonex.app_school.push.support.DeviceBindManager;
import com.cyvonex.app_school.ad.DeviceInfo;
import com.cyvonex.app_school.ad.StringUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.cache.SplashAdCache;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.callback.MessageListener;
import com.cyvonex.sensors.SensorsDataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

/**
 * Many methods check the inherited view against null before calling it, so responses that arrive
 * with no view attached are mostly dropped.
 */
public class MainPresenter extends BasePresenter<MainView> {

    /**
     * Serves as the Context for preferences and LoginManager, and owns every Subscription created
     * here through addSubscription.
     */
    private MainActivity activity;
    /**
     * Created once and reused, so unregisterListener removes the same instance that
     * registerListener added.
     */
    private MessageListener actionListener;

    /**
     * Null until a getUser request succeeds; while it is null, onUserReady dispatches message 31
     * instead of applying a user.
     */
    private UserInfo userInfo;
    /**
     * Set by checkLogin when an access token exists, and cleared by the listener on any message.
     */
    private boolean actionRunning = false;
    /**
     * Kept from the landing reminder request so that showLessonResult can use it once the upgrade
     * check has passed.
     */
    private GetLessonResultInfo lessonResult;
    private Upgrade upgrade;

    /**
     * When true, showGiftOrAds skips the gift and goes straight to the landing ad.
     */
    private boolean giftDisabled = false;
    /**
     * Used as the request page size and as the multiplier for the offset of the next page.
     */
    private int pageSize = 20;

    /**
     * Per-status state created by loadPage, holding "data" (FinishedMission), "selectData" (filter
     * types), "selectPosition" (filter type index to option index) and "currentPage" (int).
     * loadPage must have run for a status before the other per-status methods use it.
     */
    private HashMap<Integer, HashMap<String, Object>> pageStates;
    /**
     * Per-status in-flight flags; a missing entry counts as not loading.
     */
    private HashMap<Integer, Boolean> lessonsLoading;
    private HashMap<Integer, Boolean> selectTypesLoading;
    /**
     * Set by suppressDialog, and cleared just before the upgrade dialog, the lesson result or the
     * add-user-info screen is shown. While it is set, showGiftOrAds defers the gift.
     */
    private boolean dialogShowing;
    private boolean resultShown;
    /**
     * Loaded per day from preferences in fetchAppConfig, so the landing ad appears at most once
     * for each todayKey.
     */
    private boolean adsShown;
    private String todayKey;
    private Response<ResponseBody> response;
    /**
     * Parsed launch config; null until a non-empty body parses, and showGiftOrAds and
     * showLandingAd return early while it is null.
     */
    private JSONObject config;
    /**
     * Records that a gift was held back while a dialog was showing, so that onDialogClosed can
     * show it.
     */
    private boolean giftDeferred;
    /**
     * Set once an upgrade response arrives, which lets resumeUpgrade run the check later.
     */
    private boolean upgradePending;
    /**
     * While true, an arriving upgrade response is stored but not checked.
     */
    private boolean upgradeSuspended;

    public MainPresenter(MainView view, MainActivity activity) {
        super(view);
        this.activity = activity;

        pageStates = new HashMap<>();
        lessonsLoading = new HashMap<>();
        selectTypesLoading = new HashMap<>();
    }
    /**
     * Registers the listener before the request chain starts, so it is in place when applyUserInfo
     * dispatches message 21.
     */
    public void onStart() {
        registerListener();
        refreshConfig();
    }
    private void refreshConfig() {
        fetchAppConfig();
    }

    /**
     * First step of the chain. todayKey and adsShown are set before the request because
     * showLandingAd reads both later.
     */
    public void fetchAppConfig() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based. The key joins year, month and day, with month and day
        // padded to two digits.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        // Locale.US keeps the digits ASCII; for example month 3 and day 7 become "03" and "07"
        // after the year.
        todayKey = String.format(Locale.US, "%d%02d%02d", year, month, day);
        // 过滤短时间多次弹框
        adsShown = SpHelper.getBooleanWithSuffix(ParentPreferences.getInstance(activity).showLaunch, todayKey);

        Subscription subscription = MainApi.fetchHomeConfig(new ApiSubscriber<Response<ResponseBody>>(true) {
            @Override
            public void onNext(Response<ResponseBody> response) {
                onResponse(response);
            }
            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                fetchUserInfo();
                return true;
            }
            @Override
            public boolean onOtherError(Throwable e) {
                fetchUserInfo();
                return true;
            }
            // Stores the raw response, then reads the body as a string before parsing it as JSON.
            public void onResponse(Response<ResponseBody> m) {
                response = m;
                try {
                    String rs = response.body().string();
                    // An empty body skips parsing and still moves on to fetchUserInfo, as does a
                    // parse or read failure.
                    if (!TextUtils.isEmpty(rs)) {
                        config = new JSONObject(rs);
                        applyConfig();
                    }
                } catch (JSONException | IOException e) {}
                fetchUserInfo();
            }
        });
        // Every request in this class hands its Subscription to the activity in this same way.
        activity.addSubscription(subscription);
    }

    /**
     * Second step of the chain. Success and both error paths all continue to fetchLessonResult; on
     * error userInfo keeps its previous value, which is null on the first start.
     */
    public void fetchUserInfo() {
        Subscription subscription =
                ApiClient.getClient(true)
                        .create(UserApi.class)
                        .getUser()
                        .subscribe(new ApiSubscriber<UserInfo>(true) {
                            @Override
                            public void onNext(UserInfo userInfo) {
                                handleUserInfo(userInfo);
                            }

                            @Override
                            public boolean onApiError(int code, ErrorMessage errorMessage) {
                                fetchLessonResult();
                                return true;
                            }

                            @Override
                            public boolean onOtherError(Throwable e) {
                                fetchLessonResult();
                                return true;
                            }

                            public void handleUserInfo(UserInfo userInfo) {
                                MainPresenter.this.userInfo = userInfo;
                                fetchLessonResult();
                            }
                        });
        activity.addSubscription(subscription);
    }
    /**
     * Refreshes the user outside the startup chain. Errors are ignored, and success calls
     * onUserReady(false), which applies the user but does not run the lesson result, gift or ad
     * flow.
     */
    public void fetchUserInfoSilently() {
        Subscription subscription =
                ApiClient.getClient(true)
                        .create(UserApi.class)
                        .getUser()
                        .subscribe(new ApiSubscriber<UserInfo>(true) {
                            @Override
                            public void onNext(UserInfo userInfo) {
                                handleUserInfo(userInfo);
                            }

                            @Override
                            public boolean onApiError(int code, ErrorMessage errorMessage) {
                                return true;
                            }

                            @Override
                            public boolean onOtherError(Throwable e) {
                                return true;
                            }

                            public void handleUserInfo(UserInfo userInfo) {
                                MainPresenter.this.userInfo = userInfo;
                                onUserReady(false);
                            }
                        });
        activity.addSubscription(subscription);

    }

    /**
     * Third step of the chain; every outcome goes on to fetchUpgrade. On error lessonResult keeps
     * its previous value, so when it is null showLessonResult later falls through to the gift or
     * ad.
     */
    public void fetchLessonResult() {
        Subscription subscription = ApiClient.getClient(true)
                .create(UserApi.class)
                .getLandingReminder()
                .subscribe(new ApiSubscriber<GetLessonResultInfo>(true) {
                    @Override
                    public void onNext(GetLessonResultInfo getLessonResultInfo) {
                        handleLessonResult(getLessonResultInfo);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        fetchUpgrade();
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        fetchUpgrade();
                        return true;
                    }

                    public void handleLessonResult(GetLessonResultInfo getLessonResultInfo) {
                        fetchUpgrade();
                        lessonResult = getLessonResultInfo;
                    }
                });
        activity.addSubscription(subscription);
    }

    /**
     * Shows the landing reminder straight to the view without storing it or continuing the chain;
     * errors are ignored.
     */
    public void fetchLessonResultForView() {
        Subscription subscription = ApiClient.getClient(true)
                .create(UserApi.class)
                .getLandingReminder()
                .subscribe(new ApiSubscriber<GetLessonResultInfo>(true) {
                    @Override
                    public void onNext(GetLessonResultInfo getLessonResultInfo) {
                        handleLessonResult(getLessonResultInfo);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        return true;
                    }

                    public void handleLessonResult(GetLessonResultInfo getLessonResultInfo) {
                        if (view != null) {
                            view.showLessonResult(getLessonResultInfo);
                        }
                    }
                });
        activity.addSubscription(subscription);
    }


    /**
     * Last network step of the chain. Only a successful response leads on to checkUpgrade and then
     * onUserReady; both error handlers stop the flow here.
     */
    public void fetchUpgrade() {

        ApiSubscriber<Upgrade> upgradeSubscriber = new ApiSubscriber<Upgrade>(false) {
            @Override
            public void onNext(Upgrade upgrade) {
                handleUpgrade(upgrade);
            }
            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                return false;
            }
            @Override
            public boolean onOtherError(Throwable e) {
                return false;
            }
            // Marks the response as pending before the suspended check, so a suspended upgrade can
            // be checked later through resumeUpgrade.
            public void handleUpgrade(Upgrade upgrade) {
                MainPresenter.this.upgrade = upgrade;
                upgradePending = true;
                if (!upgradeSuspended) {
                    checkUpgrade();
                }
            }
        };

        activity.addSubscription(MainApi.fetchUpgrade(upgradeSubscriber));
    }

    /**
     * Does nothing until an upgrade response is stored. It either shows the upgrade dialog and
     * stops the flow, or moves on to onUserReady(true).
     */
    public void checkUpgrade() {

        if (upgrade != null) {
            String localVersion = DeviceInfo.getInstance(activity).getVersionName();
            boolean showUpgradeDialog = SpHelper.getBoolean(ParentPreferences.getInstance(activity).showUpgrade);
            int showUpgradeTimes = SpHelper.getIntWithDefault(ParentPreferences.getInstance(activity).showUpgradeTimes, 0);
            int compare = StringUtils.compareVersion(localVersion, upgrade.getVersionStr());
            // The dialog is shown only when compareVersion returns -1 and the update is forced or
            // still within its remind count. Example: not forced, showUpgrade false,
            // showUpgradeTimes 1 and remindNum 3 shows the dialog; with showUpgradeTimes 3 it
            // skips to onUserReady(true). A forced update with compare -1 always shows the dialog.
            if (compare != -1
                    || !(upgrade.isForceUpdate()
                    || !upgrade.isForceUpdate() && !showUpgradeDialog && showUpgradeTimes < upgrade.getRemindNum())
                    ) {
                // The remind counter is reset only when the local version is equal or newer. A -1
                // result that falls through because the remind count is used up keeps the counter.
                if (compare >= 0) {
                    SpHelper.putInt2(ParentPreferences.getInstance(activity).showUpgradeTimes, 0);
                }
                onUserReady(true);
            } else if (view != null) {
                // The flow does not reach onUserReady on this branch.
                dialogShowing = false;
                view.showUpgrade(upgrade);
            }
        }
    }

    /**
     * With showDialog true, applying the user also runs the lesson result and then the gift or ad
     * flow; with false it only applies the user.
     */
    public void onUserReady(boolean showDialog) {

        if (userInfo == null) {
            LoginManager.getInstance(activity).dispatchMessage(31);
        } else {
            applyUserInfo(userInfo, showDialog);
        }

    }

    /**
     * A lesson result that should be shown ends the flow here, so no gift or ad follows it on this
     * path. Otherwise the showClassResult preference is cleared and the gift or ad flow runs.
     */
    public void showLessonResult() {

        if (lessonResult != null && lessonResult.isShouldShow()) {
            dialogShowing = false;
            view.showLessonResult(lessonResult);
            resultShown = true;
        } else {
            SpHelper.putBoolean2(ParentPreferences.getInstance(activity).showClassResult, false);
            showGiftOrAds();
        }

    }

    /**
     * Each helper handles its own missing keys, so a missing section in one of them does not stop
     * the others. The view receives the config last.
     */
    public void applyConfig() {
        if (config == null) return;
        applyH5Config(config);
        applyPicbookConfig(config);
        applyLaunchAd(config);
        pushConfigToView();
    }

    private void pushConfigToView() {
        if (view != null) {
            view.showResponse(config);
        }
    }

    /**
     * Chooses between gift and landing ad. When the gift is enabled, a showing dialog defers it, a
     * missing config stops everything, and a present gift object is shown instead of the ad.
     */
    public void showGiftOrAds() {
        JSONObject object = null;
        if (!giftDisabled) {
            if (dialogShowing) {
                giftDeferred = true;
                return;
            }
            // Returning here also skips the landing ad, which would have needed config anyway.
            if (config == null) return;
            try {
                // A missing "gifts" or "cyvonex_gift" throws, leaves object null and falls back to
                // the landing ad.
                object = config.getJSONObject("gifts").getJSONObject("cyvonex_gift");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object != null) {
                if (view != null) {
                    view.showRecord(object);
                }
                return;
            }
        }
        showLandingAd();
    }

    /**
     * 加载开屏页面登陆广告
     */
    public void showLandingAd() {
        // Returns quietly on any missing piece. optString gives an empty string for a missing key,
        // so the emptiness check also covers missing URLs.
        if (view == null || adsShown || config == null) return;
        JSONObject adsJson = config.optJSONObject("ads");
        if (adsJson == null) return;
        JSONObject landingJson = adsJson.optJSONObject("landing");
        if (landingJson == null) return;
        String imageUrl = landingJson.optString("image_url");
        String linkUrl = landingJson.optString("link_url");
        String title = landingJson.optString("name");
        String id = landingJson.optString("version");
        if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(linkUrl)) return;
        view.showShareDialog(imageUrl, linkUrl, title, id);
        // The flag is saved under todayKey, so later calls on the same day skip the ad, including
        // after a restart.
        SpHelper.putBooleanWithSuffix(ParentPreferences.getInstance(activity).showLaunch, todayKey, true);
        adsShown = true;
    }

    public void registerListener() {
        if (actionListener == null) {
            actionListener = createListener();
        }
        // Adds the cached listener each time this is called.
        LoginManager.getInstance(activity).addMessageListener(actionListener);
    }
    public void unregisterListener() {
        if (actionListener != null) {
            LoginManager.getInstance(activity).removeMessageListener(actionListener);
        }
    }

    /**
     * With no access token LoginManager.markLoggedIn is called; otherwise actionRunning is raised
     * until the listener's next message clears it.
     */
    public void checkLogin() {
        if (TextUtils.isEmpty(LoginManager.getInstance(activity).getAccessToken())) {
            LoginManager.getInstance(activity).markLoggedIn();
        } else if (!actionRunning) {
            actionRunning = true;
        }
    }
    /**
     * Tracks and saves the user, then dispatches 21, which this presenter's own listener handles
     * by binding the device for push.
     */
    private void applyUserInfo(UserInfo userInfo, boolean check) {

        trackUser(userInfo);
        LoginManager.getInstance(activity).saveUserInfo(userInfo);
        LoginManager.getInstance(activity).dispatchMessage(21);
        if (view != null) {
            view.hideEmpty();
            String classId = LoginManager.getInstance(activity).getNewClassId();
            String zhName = LoginManager.getInstance(activity).getZhName();
            boolean isInSchool = LoginManager.getInstance(activity).isInSchool();
            // && binds tighter than ||: the profile counts as incomplete when the user is in
            // school with an empty class id, or not in school with an empty getZhName. An
            // incomplete profile opens /user/addUserInfo with request code 99 and skips the lesson
            // result even when check is true.
            if (isInSchool && StringUtils.isEmpty(classId) || !isInSchool && zhName.length() == 0) {
                dialogShowing = false;
                RouterManager.getInstance().buildPostcard("/user/addUserInfo").navigation(activity, 99);
            } else if (check) {
                showLessonResult();
            }
        }
    }

    private void trackUser(UserInfo userInfo) {
        JSONObject prop = new JSONObject();
        try {
            // The user id is registered as the SensorsData super property "app_kid_id"; a
            // JSONException here is ignored.
            prop.put("app_kid_id", userInfo.getId());
        } catch (JSONException e) {}
        SensorsDataUtils.registerSuperProperties(activity, prop);
    }

    private void applyH5Config(JSONObject response) {

        if (response != null) {
            try {
                // Uses the throwing getters, so if either "crown" or "help" is missing, neither
                // URL is written.
                JSONObject h5Json = response.getJSONObject("h5");
                String activateUrl = h5Json.getString("crown");
                String guideUrl = h5Json.getString("help");
                SpHelper.putString2(AppPreferences.getInstance(activity).activateH5Url, activateUrl);
                SpHelper.putString2(AppPreferences.getInstance(activity).guideH5Url, guideUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private MessageListener createListener() {
        return new MessageListener() {
            @Override
            public void onMessage(int method) {
                // Only message 21 does specific work: it binds the device with the stored jpushId
                // and the Android ID, and hides the empty state.
                switch (method) {
                    case 21:
                        String jpushId = SpHelper.getString(AppPreferences.getInstance(activity).jpushId);
                        DeviceBindManager.getInstance().bindDevice(activity, jpushId, DeviceInfo.peekInstance().getAndroidId(), false);
                        if (view != null) {
                            view.hideEmpty();
                        }
                        break;
                }
                // Any message, whatever its code, clears actionRunning.
                actionRunning = false;
            }
            @Override
            public void onMessageText(String text) {}
        };
    }

    /**
     * Sends boxshow 1 and ignores the response. The showClassResult preference is cleared at once,
     * without waiting for the request.
     */
    public void stopShowLessonResult() {

        StopShowGetLessonInfo stopShowGetLessonInfo = new StopShowGetLessonInfo();
        stopShowGetLessonInfo.setBoxshow(1);
        Subscription subscription = ApiClient.getClient(true)
                .create(UserApi.class)
                .stopReminder(stopShowGetLessonInfo)
                .subscribe(new ApiSubscriber<Void>(true) {
                    @Override
                    public void onNext(Void o) {
                        handleVoid(o);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        return true;
                    }

                    public void handleVoid(Void o) {

                    }
                });
        activity.addSubscription(subscription);
        SpHelper.putBoolean2(ParentPreferences.getInstance(activity).showClassResult, false);
    }

    /**
     * Fields are read in order, so a missing field keeps the defaults for itself and for the
     * fields after it; cacheSplashAd is still called. For example, a missing "image_url" caches
     * the expiry time with two empty URLs.
     */
    private void applyLaunchAd(JSONObject response) {

        long lastTime = 0L;
        String imgUrl = "";
        String linkUrl = "";
        if (response != null) {
            try {
                JSONObject adJson = response.getJSONObject("ads").getJSONObject("launch");
                lastTime = adJson.getLong("expire_time");
                imgUrl = adJson.getString("image_url");
                linkUrl = adJson.getString("link_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SplashAdCache splashAdCache = new SplashAdCache(activity);
        splashAdCache.cacheSplashAd(imgUrl, linkUrl, lastTime);

    }

    /**
     * A missing "lessons" or "picbook" section returns without writing anything. A missing or
     * invalid value throws before either write, so both settings keep their old values.
     */
    public void applyPicbookConfig(JSONObject response) {

        if (response != null) {
            try {
                JSONObject picbookJson = response.optJSONObject("lessons");
                if (picbookJson == null) return;
                picbookJson = picbookJson.optJSONObject("picbook");
                if (picbookJson == null) return;
                float multiplier = (float) picbookJson.getDouble("record_duration_multiplier");
                int threshold = picbookJson.getInt("record_score_threshold");
                // Out-of-range values fall back to defaults: a multiplier of 2.5 becomes 1.0, and
                // a threshold of 120 becomes 50.
                if (multiplier < 0.1 || multiplier > 2) multiplier = 1f;
                if (threshold < 0 || threshold > 100) threshold = 50;
                SpHelper.putFloat2(AppPreferences.getInstance(BaseApplication.getInstance()).recordDurationMultiplier, multiplier);
                SpHelper.putInt2(AppPreferences.getInstance(BaseApplication.getInstance()).recordScoreThreshold, threshold);

            } catch (JSONException e) {}
        }

    }

    /** 首页 课程列表 */

    public void loadPage(int status) {

        // Creates empty state the first time a status is opened, with page 0 and empty filters.
        HashMap<String, Object> pageData = pageStates.get(status);
        if (pageData == null) {
            pageData = new HashMap<>();

            FinishedMission mission = new FinishedMission();
            ArrayList<SelectTypesBean> types = new ArrayList<>();
            HashMap<Integer, Integer> selectPositions = new HashMap<>();

            pageData.put("data", mission);
            pageData.put("selectData", types);
            pageData.put("selectPosition", selectPositions);
            pageData.put("currentPage", 0);

            pageStates.put(status, pageData);
        }

        FinishedMission mission = (FinishedMission) pageData.get("data");
        ArrayList<SelectTypesBean> types = (ArrayList<SelectTypesBean>) pageData.get("selectData");

        // Missions are requested only when nothing is cached for this status; otherwise the cached
        // list is shown again.
        if (mission.getLessons() == null || mission.getLessons().size() == 0) {
            loadMissions(status);
        } else {
            view.showFinishedMission(mission, status);
        }

        // Filter types are requested only while the list for this status is still empty.
        if (types.size() == 0) {
            loadSelectTypes(status);
        } else {
            view.hideRetry();
        }

    }

    public void loadMissions(int status) {

        Boolean lessonsLoadingFlag = lessonsLoading.get(status);
        // A request already in flight for this status makes this call a no-op.
        if (lessonsLoadingFlag != null && lessonsLoadingFlag) return;
        lessonsLoading.put(status, true);
        HashMap<Integer, Integer> selectPositions = (HashMap<Integer, Integer>) pageStates.get(status).get("selectPosition");
        int pageNum = (int) pageStates.get(status).get("currentPage");
        FinishedMission mission = (FinishedMission) pageStates.get(status).get("data");
        // The view's network error state is shown while the list is null or empty, before the
        // request goes out.
        if (mission.getLessons() == null) {
            view.showNetworkError();
        } else if (mission.getLessons().size() == 0) {
            view.showNetworkError();
        }
        ArrayList<SelectTypesBean> types = (ArrayList<SelectTypesBean>) pageStates.get(status).get("selectData");
        HashMap<String, String> params = new HashMap<>();
        // Each entry maps a filter type index to an option index. For example, {0: 2} sends
        // types[0]'s key with the id of option 2 of types[0]. The loop adds nothing while no types
        // are loaded.
        for (Map.Entry<Integer, Integer> entry : selectPositions.entrySet()) {
            if (types == null) {
                // do nothing
            } else if (types.size() == 0) {
                // do nothing
            } else {
                params.put(types.get(entry.getKey()).getKey(), types.get(entry.getKey()).getOptions().get(entry.getValue()).getId());
            }
        }

        // The current page decides the offset: after one page of 20, currentPage is 1, so the
        // offset sent is 20.
        Subscription subscription = MainApi.fetchFinishedMissions(status, pageNum, pageSize, params,
                new ApiSubscriber<FinishedMission>(true) {
                    @Override
                    public void onNext(FinishedMission FinishedMission) {
                        handleFinishedMission(FinishedMission);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        if (view != null) {
                            if (mission.getLessons() == null) {
                                view.showContent();
                            }
                            // The loading flag is cleared only while a view is attached.
                            lessonsLoading.put(status, false);
                        }
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (view != null) {
                            if (mission.getLessons() == null) {
                                view.hideContent();
                            } else {
                                ToastUtil.show(activity, activity.getString(R.string.toast_error_net));
                            }
                            lessonsLoading.put(status, false);
                        }
                        return true;
                    }

                    // Appends the new lessons to the cached list and takes the new total, or
                    // stores the response as the data when the cached list was null. It then
                    // advances the page, so the next request asks for the following slice.
                    public void handleFinishedMission(FinishedMission FinishedMission) {
                        if (view != null) {
                            view.hideLoading();
                            FinishedMission orignalMission = (FinishedMission) pageStates.get(status).get("data");
                            if (orignalMission.getLessons() != null) {
                                orignalMission.getLessons().addAll(FinishedMission.getLessons());
                                orignalMission.setTotal(FinishedMission.getTotal());
                            } else {
                                pageStates.get(status).put("data", FinishedMission);
                            }
                            incrementPage(status);
                            view.showFinishedMission((FinishedMission) pageStates.get(status).get("data"), status);
                            lessonsLoading.put(status, false);
                        }
                    }
                });
        activity.addSubscription(subscription);

    }

    public void filterMissions(int status, HashMap<Integer, Integer> selectPositions, final Button confirmButton) {

        view.showEmpty();
        // The offset sent is 0. The page is reset to 0 only when a non-empty result arrives.
        ArrayList<SelectTypesBean> types = (ArrayList<SelectTypesBean>) pageStates.get(status).get("selectData");
        HashMap<String, String> params = new HashMap<>();
        for (Map.Entry<Integer, Integer> entry : selectPositions.entrySet()) {
            if (types == null) {
                // do nothing
            } else if (types.size() == 0) {
                // do nothing
            } else {
                params.put(types.get(entry.getKey()).getKey(), types.get(entry.getKey()).getOptions().get(entry.getValue()).getId());
            }
        }

        Subscription subscription = MainApi.fetchFinishedMissions(status, 0, pageSize, params,
                new ApiSubscriber<FinishedMission>(true) {
                    @Override
                    public void onNext(FinishedMission FinishedMission) {
                        handleFinishedMission(FinishedMission);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        // The confirm button is enabled again on every outcome below, as long as a
                        // view is attached.
                        if (view != null) {
                            view.showRetry();
                            if (confirmButton != null) {
                                confirmButton.setEnabled(true);
                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (view != null) {
                            view.showRetry();
                            if (confirmButton != null) {
                                confirmButton.setEnabled(true);
                                ToastUtil.show(activity, activity.getString(R.string.toast_error_net));
                            }
                        }
                        return true;
                    }

                    public void handleFinishedMission(FinishedMission FinishedMission) {
                        if (view != null) {
                            view.showRetry();
                            // An empty result leaves the cached data, the page and the old
                            // selection as they were.
                            if (FinishedMission.getLessons().size() == 0) {
                                ToastUtil.show(activity, "当前条件没有内容，请重新选择筛选条件");
                                if (confirmButton != null) {
                                    confirmButton.setEnabled(true);
                                }
                            } else {
                                // Replaces the data with the filtered first page and sets
                                // currentPage to 0 and then 1, so the next loadMissions call asks
                                // for offset 20. It keeps the caller's selection map itself.
                                pageStates.get(status).put("data", FinishedMission);
                                pageStates.get(status).put("currentPage", 0);
                                incrementPage(status);
                                pageStates.get(status).put("selectPosition", selectPositions);
                                view.showFinishedMission(FinishedMission, status);
                                view.onLoadStart();
                                view.showLoading();
                                view.onLoadEnd();
                                if (confirmButton != null) {
                                    confirmButton.setEnabled(true);
                                }
                            }
                        }
                    }
                });
        activity.addSubscription(subscription);

    }

    /** 筛选条件数据 */
    private void loadSelectTypes(int status) {

        Boolean selectTypesLoadingFlag = selectTypesLoading.get(status);
        // Same in-flight guard as loadMissions, using a separate flag map.
        if (selectTypesLoadingFlag != null && selectTypesLoadingFlag) return;
        selectTypesLoading.put(status, true);
        Subscription subscription = MainApi.fetchSelectTypes(status, new ApiSubscriber<List<SelectTypesBean>>(true) {
            @Override
            public void onNext(List<SelectTypesBean> selectTypesBeen) {
                handleSelectTypes(selectTypesBeen);
            }

            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                selectTypesLoading.put(status, false);
                return false;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                selectTypesLoading.put(status, false);
                return true;
            }

            public void handleSelectTypes(List<SelectTypesBean> selectTypesBeen) {
                // The flag is cleared only when a list arrives and a view is attached.
                if (selectTypesBeen != null && view != null) {
                    ArrayList<SelectTypesBean> types = (ArrayList<SelectTypesBean>) pageStates.get(status).get("selectData");
                    // The list stored in pageStates is refilled in place, so lists already
                    // returned by getSelectData see the new items.
                    types.clear();
                    types.addAll(selectTypesBeen);
                    view.hideRetry();
                    selectTypesLoading.put(status, false);
                }
            }
        });
        activity.addSubscription(subscription);

    }
    /** end **/

    public boolean isLessonsLoading(int status) {
        // A missing flag counts as false.
        return lessonsLoading.get(status) == null ? false : lessonsLoading.get(status);
    }

    /**
     * Compares the loaded count with the server total: 40 loaded of 45 returns true, and 45 of 45
     * returns false. The lesson list must be non-null.
     */
    public boolean hasMorePages(int status) {
        FinishedMission mission = (FinishedMission) pageStates.get(status).get("data");
        int max = mission.getTotal();
        int count = mission.getLessons().size();
        return count < max;
    }

    public void incrementPage(int status) {
        int oldPage = (int) pageStates.get(status).get("currentPage");
        int newPage = oldPage + 1;
        pageStates.get(status).put("currentPage", newPage);
    }

    /**
     * Returns the live map stored in pageStates, so changes to it affect the next loadMissions
     * call.
     */
    public HashMap<Integer, Integer> getSelectPositions(int status) {
        return (HashMap<Integer, Integer>) pageStates.get(status).get("selectPosition");
    }

    public ArrayList<SelectTypesBean> getSelectData(int status) {
        return (ArrayList<SelectTypesBean>) pageStates.get(status).get("selectData");
    }

    public FinishedMission getMission(int status) {
        return (FinishedMission) pageStates.get(status).get("data");
    }

    /**
     * Clears the selection and lessons in place and sets the page to 0. The filter types are kept,
     * so the next loadPage reloads missions but not filters.
     */
    public void resetPage(int status) {
        ((HashMap<Integer, Integer>) pageStates.get(status).get("selectPosition")).clear();
        FinishedMission mission = (FinishedMission) pageStates.get(status).get("data");
        if (mission.getLessons() != null) {
            mission.getLessons().clear();
        }
        pageStates.get(status).put("currentPage", 0);
    }

    /**
     * 标记有弹框正在显示，礼物弹框延后到 onDialogClosed 再显示
     */
    public void suppressDialog() {
        dialogShowing = true;
    }

    /**
     * 弹框关闭，补显示被延后的礼物弹框
     */
    public void onDialogClosed() {
        // dialogShowing is cleared before the replay so that showGiftOrAds does not defer the gift
        // again.
        if (giftDeferred) {
            dialogShowing = false;
            showGiftOrAds();
            giftDeferred = false;
        }
        dialogShowing = false;
    }

    public void disableGift() {
        giftDisabled = true;
    }

    public void setUpgradeSuspended(boolean suspended) {
        upgradeSuspended = suspended;
    }

    /**
     * Stores the argument as the suspended state, then reruns checkUpgrade whenever a response has
     * arrived, whatever value is passed. upgradePending stays true once set, so every call after a
     * response runs the check again.
     */
    public void resumeUpgrade(boolean pending) {
        upgradeSuspended = pending;
        if (upgradePending) {
            checkUpgrade();
        }
    }

}

/*
 * Shows the result screen after a picture-book task: onCreate finds the views and starts loading,
 * then commits the answers from the intent through AchievementPresenter. The presenter answers
 * through onCommitResult, which records a success event, keeps the result, shows the star tip with
 * its animation and then requests the bottom ad. The kept result also supplies the share dialog's
 * title, description, thumbnail and link, so sharing needs a commit result to have arrived first.
 * Share callbacks map each platform to tracking event ids, and a share start also reports a
 * platform code for taskId to the server. Every network request is passed to addSubscription, and
 * onRetry repeats the commit only when the network is available.
 */
package com.cyvonex.app_school.achievement.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.achievement.model.CommitResult;
import com.cyvonex.app_school.achievement.presenter.AchievementPresenter;
import com.cyvonex.app_school.achievement.view.TaskCompleteView;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.base.SuperActivity;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.SharePlatformInfo;
import com.cyvonex.app_school.share.ShareCallback;
import com.cyvonex.app_school.share.ShareTarget;
import com.cyvonex.app_school.share.ShareUtils;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.view.BottomAdView;

import java.util.ArrayList;

import rx.Subscription;

/**
 * 绘本任务完成
 */
@Route(path = "/picbook/taskComplete")
public class TaskCompleteActivity extends SuperActivity implements View.OnClickListener, TaskCompleteView {

    private String frameworkPackage = "com.cyvonex.app_school.framework";
    public static String ANSWER_LIST_EXTRA = "answer_list";
    /**
     * Read from the intent extra "answerList" and replaced by an empty list when absent, so
     * loadResult and onRetry always pass a non-null list, possibly empty.
     */
    ArrayList<AnswerBean> answers;

    private Button completeButton;
    private Button shareButton;
    private View starLayout;
    /**
     * Built once in showContentView and replayed on starLayout each time showStars runs.
     */
    private ScaleAnimation starAnimation;
    private TextView completeTipView;

    private BottomAdView adView;
    /**
     * Star count from the latest commit result; it picks which tip text showStars uses.
     */
    private int stars;

    private String tipText = "";
    private AchievementPresenter presenter;

    /**
     * Set by ARouter's field injection when that runs; otherwise it keeps the empty string, which
     * is then sent as the id with both the answer commit and the share report.
     */
    @Autowired
    String taskId = "";
    /**
     * Latest commit result; it stays null until onCommitResult runs, and while it is null the
     * share button does nothing.
     */
    private CommitResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set to fullscreen before setContentView, so the layout is laid out without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_complete_task);
        // Must run before loadResult, because onCommitResult and showStars use completeTipView,
        // starLayout and adView, which are found here.
        showContentView();
        setRootBackground(R.drawable.bg_userinfo_1);
        startLoading();
        //获取答案
        answers = getIntent().getParcelableArrayListExtra("answerList");
        /*
      维护数据稳定
     */
        if (answers == null) {
            answers = new ArrayList<>();
        }

        // The presenter is created before the first commit because loadResult skips the request
        // while presenter is null.
        presenter = new AchievementPresenter(this);
        loadResult(taskId, answers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("result_view");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageViewTracker.trackExit("result_view");
    }

    private void showContentView() {
        completeButton = (Button) findViewById(R.id.complete_task);
        shareButton = (Button) findViewById(R.id.share_task);
        completeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        starLayout = findViewById(R.id.star_layout);
        completeTipView = (TextView) findViewById(R.id.complete_task_tip);
        adView = (BottomAdView) findViewById(R.id.iv_ad);
        // Scales from 0 to full size on both axes, around the view's center (pivot 0.5 of its own
        // width and height), over 1000 ms, so the stars grow out of their middle.
        starAnimation = new ScaleAnimation(0.0f,
                1.0f,
                0.0f,
                1.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        starAnimation.setDuration(1000);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.complete_task:
                // The complete button only closes the screen; nothing else is sent from here.
                finish();
                break;
            case R.id.share_task:
                hideContentView();
                break;
            default:
                break;
        }
    }

    // Opens the share dialog and reports the chosen platform
    private void hideContentView() {
        // Without a result that carries share info, no dialog opens and the tap has no effect.
        if (result != null && result.getShare() != null) {
            ShareUtils.create(this).showShareDialog(TaskCompleteActivity.this, result.getShare().getTitle(), result.getShare().getDescription(), result.getShare().getThumbnail(), result.getShare().getLink(), new ShareCallback() {
                        @Override
                        public void onShareStart(ShareTarget target) {
                            // snsType is the code sent to the server: WeChat chat "1", WeChat
                            // timeline "0", QQ "3", QQ Zone "2". Any other target returns here, so
                            // it is neither tracked nor reported.
                            String snsType;
                            String eventId;
                            switch (target) {
                                case WECHAT:
                                    eventId = "school_app_taskshare_weixin_success";
                                    snsType = "1";
                                    break;
                                case WECHAT_TIMELINE:
                                    eventId = "school_app_taskshare_pengyouquan_success";
                                    snsType = "0";
                                    break;
                                case QQ:
                                    eventId = "school_app_taskshare_qq_success";
                                    snsType = "3";
                                    break;
                                case QQ_ZONE:
                                    eventId = "school_app_taskshare_qzone_success";
                                    snsType = "2";
                                    break;
                                default:
                                    return;
                            }
                            if (eventId != null) {
                                TriggerTracker.track(new TriggerTracker.TriggerEvent(eventId));
                            }
                            SharePlatformInfo sharePlatformInfo = new SharePlatformInfo();
                            sharePlatformInfo.setSns(snsType);

                            // Reports the chosen platform for taskId; the reply is not used and
                            // errors are absorbed by the subscriber, so a failed report does not
                            // affect the share itself.
                            Subscription subscribe = ApiClient.getClient(true).create(PicBookApi.class)
                                    .shareLesson(taskId, sharePlatformInfo)
                                    .subscribe(new ApiSubscriber<Void>(true) {
                                        @Override
                                        public void onSuccess(Void t) {

                                        }

                                        @Override
                                        public boolean onApiError(int code, ErrorMessage errorMessage) {
                                            return true;
                                        }

                                        @Override
                                        public boolean onOtherError(Throwable e) {
                                            return true;
                                        }
                                    });
                            addSubscription(subscribe);
                        }

                        @Override
                        public void onShareError(ShareTarget target, int code, String msg) {
                            String eventId;
                            switch (target) {
                                case WECHAT:
                                    eventId = "school_app_taskshare_weixin_failure";
                                    break;
                                case WECHAT_TIMELINE:
                                    eventId = "school_app_taskshare_pengyouquan_failure";
                                    break;
                                case QQ:
                                    eventId = "school_app_taskshare_qq_failure";
                                    break;
                                case QQ_ZONE:
                                    eventId = "school_app_taskshare_qzone_failure";
                                    break;
                                default:
                                    return;
                            }
                            if (eventId != null) {
                                TriggerTracker.track(new TriggerTracker.TriggerEvent(eventId));
                            }
                        }

                        @Override
                        public void onShareSuccess(ShareTarget target) {
                        }

                        // A cancel is recorded as a click event per platform; a target outside the
                        // four cases matches no case and records nothing.
                        @Override
                        public void onShareCancel(ShareTarget target) {
                            switch (target) {
                                case WECHAT:
                                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_weixin"));
                                    break;
                                case WECHAT_TIMELINE:
                                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_pengyouquan"));
                                    break;
                                case QQ:
                                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_qq"));
                                    break;
                                case QQ_ZONE:
                                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_taskcomplete_share_qzone"));
                                    break;
                            }
                        }
                    }
            );
        }

    }

    @Override
    public void onRetry() {
        // Without a network only a toast is shown, and the commit is not repeated until the next
        // retry.
        if (NetworkUtils.isNetworkAvailable(TaskCompleteActivity.this)) {
            loadResult(taskId, answers);
        } else {
            Toast.makeText(this, "网络错误，请连接后重试", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The presenter's subscription is registered with addSubscription; its outcome reaches this
     * screen through onCommitResult.
     */
    public void loadResult(String taskId, ArrayList<AnswerBean> entries) {
        if (presenter != null) {
            addSubscription(presenter.commitAnswers(taskId, entries));
        }
    }

    @Override
    public void onCommitResult(CommitResult result) {
        showContent();
        // The success event is tagged with taskId and is recorded even when the result is null.
        TriggerTracker.TriggerEvent triggerEvent = new TriggerTracker.TriggerEvent("school_app_renwukawancheng_success");
        triggerEvent.setAppClassId(taskId);
        TriggerTracker.track(triggerEvent);
        this.result = result;

        // For a null result no stars are shown and no ad is requested, although the result field
        // is still overwritten with null.
        if (result != null) {
            stars = result.getStars();
            showStars(stars);
            showNetworkErrorView();
        }

    }

    // Loads the ad shown at the bottom of the result page
    private void showNetworkErrorView() {
        Subscription subscribe = ApiClient.getClient(true).create(PicBookApi.class)
                .getLessonEndingAd()
                .subscribe(new ApiSubscriber<AdInfo>(true) {
                    @Override
                    public void onSuccess(AdInfo t) {
                        showAd(t);
                    }

                    @Override
                    public boolean onApiError(int code, ErrorMessage errorMessage) {
                        return true;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        return true;
                    }
                });
        addSubscription(subscribe);

    }

    /**
     * One star gives tip1 and two give tip2; any other count, such as 0 or 3, gives tip3.
     */
    private void showStars(int stars) {
        if (stars == 1) {
            tipText = getResources().getString(R.string.complete_task_tip1);
        } else if (stars == 2) {
            tipText = getResources().getString(R.string.complete_task_tip2);
        } else {
            tipText = getResources().getString(R.string.complete_task_tip3);
        }
        completeTipView.setText(tipText);
        // The animation starts before the layout is made visible, so the stars appear already
        // scaling up from zero.
        starLayout.startAnimation(starAnimation);
        starLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The ad is loaded only when an image URL is present, and the link URL is passed as is;
     * otherwise the ad view is removed from the layout with GONE.
     */
    private void showAd(AdInfo result) {
        if (result != null && result.getImage_url() != null) {
            adView.loadAd(result.getImage_url(), result.getLink_url());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading2() {
        showServerError2();
    }

    @Override
    public void hideLoading() {
        showNetworkError();
    }
}

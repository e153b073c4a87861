/*
 * Plays one lesson video full screen and then routes to the lesson's follow-up task. onCreate
 * builds the player view and its controller, registers three broadcast receivers (connectivity,
 * volume, phone state) and asks VideoPresenter for the course by lessonId. The presenter answers
 * through setCourse, setPosition or release. setCourse hands the video url to the player, and the
 * prepare, completion and controller listeners then drive playback, tracking events and
 * navigation. The shared flags paused, videoPrepared, videoCompleted, loadingDismissed and
 * networkTipShown coordinate lifecycle callbacks, dialogs and receivers, so that a pause holds and
 * an error view is set up only once.
 */
package com.cyvonex.app_school.video.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.bean.Course;
import com.cyvonex.app_school.bean.QuestionListBean;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.picturebook.mvp.PicBookQuestionChecker;
import com.cyvonex.app_school.ad.GsonHolder;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.video.control.CourseVideoControl;
import com.cyvonex.app_school.video.presenter.VideoPresenter;
import com.cyvonex.app_school.video.ui.PlayVideoView;
import com.cyvonex.video.VideoPlayerView;

import java.util.List;

/**
 * 播放视频界面
 */
@Route(path = "/video/video")
public class VideoActivity extends BaseActivity implements CourseVideoControl{
    private VideoPresenter presenter;

    private PlayVideoView videoView;
    private VideoPlayerView mediaController;

    private View loadingView;

    /**
     * 当前Course需要的视频片段地址
     */
    private String uriPath;

    private NetworkReceiver netreceiver;
    private VolumeReceiver volumereceiver;
    private PhoneStateReceiver phonestateReceiver;

    private Course course;
    private List<PicBookDetailBean.QuestionsBean> questions;

    /**
     * Set only in setCourse: "achievement" when the course has no questions, "homework" otherwise;
     * read by onPrepared and openNextTask.
     */
    private String taskType;//homework&achievement
    /**
     * Becomes true once setCourse has taken a combine type 1 course; the mobile-network dialog
     * then skips reloading the course.
     */
    private boolean materialsCombined = false;//是否为combine型的
    private String videoTitle;

    String lessonId = "";

    /**
     * Set in onPause and cleared in onResume, so a video that finishes preparing while the screen
     * is paused stays paused.
     */
    private boolean paused = false;//在onPause中暂停了视频播放吧~。

    //设置一个开关，用来确定是否已经显示了错误信息。
    private boolean loadingDismissed = false;

    private boolean videoPrepared = false;//视频是否已准备完成。

    /**
     * Only ever set to true, so the mobile-network dialog appears at most once even when
     * connectivity broadcasts repeat.
     */
    private boolean networkTipShown = false;//防止连续回调的情况。

    private boolean videoCompleted = false;//视频是否已播放完毕。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is visible, so it does not dim during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The views must be found before the receivers and the presenter are set up, because their
        // callbacks use videoView and mediaController.
        setContentView(R.layout.activity_video);
        initVideoView();
        initMediaController();

        //媒体控制类
        videoView.setMediaController(mediaController);

        //监听网络状态
        IntentFilter filter = new IntentFilter();
        // The three receivers registered here are each unregistered in onDestroy.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netreceiver = new NetworkReceiver();
        this.registerReceiver(netreceiver, filter);

        //监听音量
        volumereceiver = new VolumeReceiver();
        IntentFilter volumefilter = new IntentFilter();
        volumefilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumereceiver, volumefilter);

        //监听电话状态的广播
        phonestateReceiver = new PhoneStateReceiver();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
        registerReceiver(phonestateReceiver, intentFilter);

        presenter = new VideoPresenter(this);
        // Runs last, so the course request starts only after the player, controller and receivers
        // exist.
        checkNetworkAndLoad();

    }

    /**
     * 初始化MediaPlayer，包括“小轮子”。
     */
    private void initVideoView() {
        videoView = (PlayVideoView) findViewById(R.id.video_view);
        videoView.setOnVideoCompleteListener(new PlayVideoView.CompleteListener() {
            @Override
            public void onComplete() {
                // Completion shows the finish state and sets videoCompleted, which stops the exit
                // dialog's continue button from resuming playback.
                completeVideo();
            }
        });

        //设置视频准备完成的监听。
        videoView.setOnVideoPrepareListener(new PlayVideoView.PrepareListener() {
            @Override
            public void onPrepared() {
                // videoPrepared gates replay, pausing in onPause and onWindowFocusChanged, and
                // resuming from the exit dialog.
                videoPrepared = true;
                mediaController.setVideoTitle(videoTitle);
                //如果是achievement类型，没有最后的题目，将task提示关闭
                if ("achievement".equals(taskType)){
                    mediaController.suppressTips();
                }

                //如果在准备完成之后，发现有暂停的情况，则一直保持暂停状态。
                if (!paused){
                    // Preparation does not start playback on its own here; resume is called only
                    // when the activity is not paused.
                    videoView.resume();
                    mediaController.startTipsUpdates();
                }else {
                    videoView.hideOverlays();
                    mediaController.setCenterVisible(true);
                }
            }
        });

        //重连监听。出现播放错误的情况，点击重试时重新加载课程。
        videoView.setOnRetryListener(new PlayVideoView.RetryListener() {
            @Override
            public void onRetry(String uri) {
                // The retry ignores the failed uri and requests the whole course again, so
                // setCourse hands a fresh url to the player.
                loadCourse(lessonId);
            }
        });

        loadingView = findViewById(R.id.video_loading_view);
        // The loading view stays visible until setPosition, release or checkNetworkAndLoad hides
        // it on failure.
        loadingView.setVisibility(View.VISIBLE);
        //传给videoView，用来设置错误时候的错误显示的位置。
        videoView.setLoadingView(loadingView);
    }

    /**
     * 初始化播放控制器方法。
     */
    private void initMediaController() {
        //自定义MediaController类。
        mediaController = new VideoPlayerView(this);
        //全屏播放的时候，返回键的处理。
        mediaController.setOnReturnListener(new VideoPlayerView.ReturnListener() {
            @Override
            public void onReturn() {
                showExitDialog();
            }
        });
        //课程完成后点击“我要学习”的监听。
        mediaController.setOnNextTaskListener(new VideoPlayerView.NextTaskListener() {
            @Override
            public void onNextTask() {
                // Each tracking event carries lessonId and combine type 1, matching the only
                // course type setCourse plays.
                ClickTracker.ClickEvent event = new ClickTracker.ClickEvent("school_app_jixurenwu_click");
                event.setAppClassId(lessonId);
                event.setCombineType(1);
                ClickTracker.track(event);
                openNextTask();
            }
        });
        mediaController.setOnReplayListener(new VideoPlayerView.ReplayListener() {
            @Override
            public void onReplay() {
                // Before preparation there is nothing to replay, so the click is ignored without
                // tracking.
                if (videoPrepared) {
                    //点击重新播放时就需要track了。
                    ClickTracker.ClickEvent event = new ClickTracker.ClickEvent("school_app_zaikanyici_click");
                    event.setAppClassId(lessonId);
                    event.setCombineType(1);
                    ClickTracker.track(event);
                    // Clearing videoCompleted lets the exit dialog's continue button resume the
                    // replayed video again.
                    videoCompleted = false;
                    videoView.reset();
                }
            }
        });
    }

    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Reacts only to mobile data; other connectivity changes are ignored.
                if (NetworkUtils.isMobileConnected(context)) {
                    if (!networkTipShown){
                        // Playback is paused before the dialog opens, and only the second button
                        // resumes it.
                        videoView.pause();
                        networkTipShown = true;
                        DialogHelper.showTitledTwoButtonDialog(
                                VideoActivity.this,
                                "",
                                getResources().getString(R.string.mobile_use_tip),
                                getResources().getString(R.string.video_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                },
                                getResources().getString(R.string.video_quit),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A course already taken as combined is not requested
                                        // again; otherwise the course is loaded here, which covers
                                        // the mobile-only start left by checkNetworkAndLoad.
                                        if (!materialsCombined)
                                            loadCourse(lessonId);
                                        videoView.resume();
                                        mediaController.setCenterVisible(false);
                                    }
                                },
                                null);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before anything else, so a prepare callback arriving after this point keeps the
        // video paused.
        this.paused = true;
        PageViewTracker.trackExit("video_view");
        // Before preparation the controller has no playback or timers to stop.
        if (videoPrepared) {
            if (mediaController != null) {
                if (mediaController.isPlaying()) {
                    videoView.pause();
                    //页面暂停时，需要播放放中间的大图标。
                    mediaController.setCenterVisible(true);
                }
                mediaController.stopTimers();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("video_view");
        this.paused = false;
        // mediaController is always created in onCreate, so no null check is needed here, unlike
        // in onPause.
        mediaController.startTipsUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消自动进入宝贝任务的CountDown
        mediaController.cancelCountdown();
        // Each receiver was registered exactly once in onCreate, so each is unregistered exactly
        // once here.
        this.unregisterReceiver(netreceiver);
        this.unregisterReceiver(volumereceiver);
        this.unregisterReceiver(phonestateReceiver);
        if (mediaController != null && videoView != null) {
            mediaController.stopTimers();

            videoView.stopPlayback();
        }
    }

    //屏蔽返回键，回调至控制栏的返回键。
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled; held-key repeats fall through to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if(mediaController.getIsLearn()){
                showExitDialog();
            }
            // The back press is consumed even when getIsLearn is false, so back never closes the
            // screen directly; leaving happens through the exit dialog.
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            // Before preparation there is nothing playing to pause.
            if (!videoPrepared) return;
            //失去焦点时，暂停播放并显示中间的大图标。
            if (mediaController != null && mediaController.isPlaying()) {
                videoView.pause();
                mediaController.setCenterVisible(true);
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    public void loadCourse(String lessonId) {
        // addSubscription receives the Subscription returned by the presenter, so the request is
        // tied to this activity.
        addSubscription(presenter.requestCourse(lessonId));
    }

    /**
     * 设置Course的资源地址给播放器等等。
     */
    @Override
    public void setCourse(Course course) {
        // Clears any earlier error view, for example after a retry.
        videoView.hideErrorView();
        this.course = course;
        if (this.course != null) {
            // Only combine type 1 courses set a url; any other type is stored but nothing is
            // handed to the player, so the loading view stays up.
            if (this.course.getMaterials_combine_type() == 1) {//编号为1表示should_only_watch_video
                materialsCombined = true;
                this.videoTitle = this.course.getName();
                uriPath = this.course.getMaterials().getResource_url();
                this.questions = this.course.getQuestions();

                // When the checker returns true the video is not played: the click is tracked and
                // a dialog is shown whose dismissal finishes the activity.
                if (PicBookQuestionChecker.hasValidQuestions(this.questions)) {
                    ClickTracker.ClickEvent event = new ClickTracker.ClickEvent("school_app_timubujianrong_click");
                    event.setAppClassId(lessonId);
                    event.setCombineType(1);
                    ClickTracker.track(event);
                    DialogHelper.showDismissableDialog(this, "", getString(R.string.str_update_tip), getString(R.string.got_it),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    VideoActivity.this.finish();
                                }
                            });
                } else {
                    // A null or empty question list counts as "achievement", which later
                    // suppresses the controller's tips and routes to the task-complete page.
                    if (questions == null || questions.size() == 0) {
                        taskType = "achievement";//has no homework, just is an achievement
                        mediaController.setmHasHomeWork(false);
                    } else {
                        taskType = "homework";//has homework
                        mediaController.setmHasHomeWork(true);
                    }
                    // taskType is assigned before the url is handed over, so onPrepared and
                    // openNextTask find it already set.
                    videoView.setUriPath(uriPath);
                }
            }
        }
    }

    /**
     * Called by the presenter on an API error; the position argument holds the error code and is
     * not used here.
     */
    @Override
    public void setPosition(int position) {
        loadingView.setVisibility(View.GONE);
        if (!loadingDismissed) {
            // Server error text, as opposed to release, which shows the network error text.
            videoView.showServerError();
            videoView.showErrorView();
            loadingDismissed = true;
        }
    }

    @Override
    public void release() {
        // Called by the presenter for failures other than API errors; it hides the loading view
        // and shows the network error once.
        loadingView.setVisibility(View.GONE);
        if (!loadingDismissed) {
            videoView.showNetError();
            videoView.showErrorView();
            loadingDismissed = true;
        }
    }

    //视频播放完毕回调。
    private void completeVideo() {
        mediaController.showFinish(true);
        videoCompleted = true;
    }

    //点击跳转下一个页面
    private void openNextTask() {
        // "homework" passes the questions as JSON to the homework page; "achievement" opens the
        // task-complete page; both pass lessonId as taskId.
        switch (taskType){
            case "homework":
                QuestionListBean bean = new QuestionListBean();
                // The questions are wrapped in a QuestionListBean and serialized with the shared
                // Gson, so they travel as one string extra.
                bean.setQuestions(course.getQuestions());
                String jsonQuestions = GsonHolder.getGson().toJson(bean);
                RouterManager.getInstance().buildPostcard("/picbook/homework")
                        .withInt("from", 1)
                        .withString("taskId",lessonId)
                        .withString("questions",jsonQuestions)
                        .navigation();
                break;
            case "achievement":
                RouterManager.getInstance().buildPostcard("/picbook/taskComplete")
                        .withString("taskId",lessonId)
                        .navigation();
                break;
        }
        // Runs after either route, so the video screen closes once the next page is opened.
        finish();
    }

    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")){
                // The volume is not refreshed while the user is seeking, so a seek in progress is
                // not disturbed.
                if(mediaController != null && !mediaController.isUserSeeking()) {
                    mediaController.refreshVolume();
                }
            }
        }

    }

    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getAction();
            // The filter registers only PHONE_STATE, so every intent delivered here takes this
            // branch and pauses a playing video.
            if (! state.equals("android.intent.action.NEW_OUTGOING_CALL")) {
                if(mediaController != null && mediaController.isPlaying()){
                    videoView.pause();
                    mediaController.setCenterVisible(true);
                }
            }
        }
    }

    private void checkNetworkAndLoad() {
        // Wi-Fi loads at once. With no network the error view is shown instead. On a mobile-only
        // connection nothing is requested here; loading waits for the NetworkReceiver dialog.
        if (NetworkUtils.isWifiConnected(this)) {
            loadCourse(lessonId);
        } else if (!NetworkUtils.isNetworkAvailable(this)){
            loadingView.setVisibility(View.GONE);
            if (!loadingDismissed) {
                videoView.showNetError();
                videoView.showErrorView();
                loadingDismissed = true;
            }
        }
    }

    private void showExitDialog(){
        ClickTracker.ClickEvent event = new ClickTracker.ClickEvent("school_app_video_fanhui_click");
        event.setAppClassId(lessonId);
        // The combine type is added only when a course has arrived; before that the event carries
        // lessonId alone.
        if (course != null) event.setCombineType(course.getMaterials_combine_type());
        ClickTracker.track(event);

        DialogHelper.showTitledTwoButtonDialog(this,
                "",
                getResources().getString(R.string.video_return),
                getResources().getString(R.string.video_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClickTracker.track(new ClickTracker.ClickEvent("school_app_jixu_click"));
                        // Resumes only a video that has not finished, is not already playing and
                        // has been prepared; otherwise the dialog just closes.
                        if (!videoCompleted) {
                            if (mediaController != null && !mediaController.isPlaying()) {
                                if (videoPrepared) {
                                    videoView.resume();
                                    mediaController.setCenterVisible(false);
                                }
                            }
                        }
                    }
                },
                getResources().getString(R.string.video_quit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClickTracker.track(new ClickTracker.ClickEvent("school_app_fangqi_click"));
                        finish();
                    }
                }, null);
    }

}

/*
 * Shows a picture book fetched by lesson id as swipeable full-screen pages, each with a narration
 * track, plus controls for volume, narration speed, auto page turning and an end-of-book
 * countdown. The presenter's result arrives in showBookDetail, which derives per-page image and
 * audio URL lists and builds one pager view per image. Page changes and image-load completion post
 * a delayed handler message to play a page. playPage then checks the shared flags in isPlayable
 * and the page's image load state, and uses the ExoAudioPlayer-based path on API 16 and up or the
 * VideoPlayer path below that. When the last page's narration ends or the user swipes past it, a
 * three-second countdown runs and then routes to the completion page with the elapsed reading
 * time.
 */
package com.cyvonex.app_school.picturebook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.ClickTracker.ClickEvent;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.config.PlaybackConfig;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailPresenter;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailView;
import com.cyvonex.app_school.picturebook.mvp.PicBookQuestionChecker;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.DialogClickCallback;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.player.AudioPlayer;
import com.cyvonex.player.exo.ExoAudioPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本详情页面
 */
@Route(path = "/picbook/study")
public class PictureBookActivity extends BaseActivity implements PicBookDetailView {

    /**
     * Page materials from the accepted detail response; imageUrls, audioUrls and pageStates are
     * built from it in the same order, so index i in each refers to the same page.
     */
    private List<PicBookDetailBean.MaterialsBean> materials;
    // 图片url列表
    private List<String> imageUrls;
    // 旧播放器的当前播放器
    private VideoPlayer currentPlayer;
    // 旧播放器的上一个播放器
    private VideoPlayer previousPlayer;
    // 旧播放器的下一个播放器
    private VideoPlayer nextPlayer;
    // 网络请求
    private PicBookDetailPresenter presenter;
    // loading布局
    private View loadingLayout;
    // 网络异常布局
    private View errorNetLayout;
    // 服务器错误布局
    private View errorServerLayout;
    // 声音文件加载错误布局
    private View songErrorNetLayout;
    // 音量调整布局
    private View soundSeekBarLayout;
    // 音量调整textview
    private TextView soundIntensityText;
    // 音量调整seekbar
    private VerticalSeekBar volumeSeekBar;
    // 倍速按钮
    private Button audioSpeedButton;
    // 结束布局
    private FrameLayout finishLayout;
    // 再看一次layout
    private LinearLayout replayLayout;
    //倒计时文字
    private TextView finishTimerText;
    String lessonId;
    /**
     * Created and registered in onCreate only when a network was available at start, which is why
     * onDestroy unregisters it only when non-null.
     */
    private PhoneStateReceiver phoneReceiver;
    // 推荐阅读状态
    private List<PageItem> pageStates;
    // 推荐阅读当前状态
    private PageItem currentPageState;
    // 结束倒计时操作
    private CountDownTimer finishCountdown;
    // 推荐阅读当前页面的播放器
    private AudioPlayer currentVoicePlayer;
    // AudioManager
    private AudioManager audioManager;
    // 切换到手动动画
    private ObjectAnimator toManualAnimator;
    // 切换到自动动画
    private ObjectAnimator toAutoAnimator;
    // 动画
    private Animation tipAnimation;
    // 提示View
    private View tipLayout;
    private String bookName;
    /**
     * Set when book details arrive, not when the activity starts; finishReading measures the
     * reported reading duration from this moment.
     */
    private long startTime;
    // 推荐阅读上一个页面的播放器
    private AudioPlayer previousVoicePlayer;
    // 推荐阅读下一个页面的播放器
    private AudioPlayer nextVoicePlayer;
    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView titleText;
    /**
     * Besides paging, this pager reports the direction of the current slide, which onPageScrolled
     * uses to tell a pull past the last page from one before the first.
     */
    private MyViewPager pageViewPager;
    private RelativeLayout bottomLayout;
    private SeekBar progressBar;
    private ImageView muteButton;
    private RelativeLayout autoPlayLayout;
    private TextView autoPlayText;
    private TextView currentPageText;
    private TextView totalPageText;
    private TextView notLeaveTipText;
    private RelativeLayout controllerLayout;
    private FrameLayout floatLayout;
    private PageViewAdapter pagerAdapter;
    private List<View> pageViews;
    private PicBookDetailBean bookDetail;
    // 音频url列表
    private List<String> audioUrls;
    // 播放倍率列表
    private float[] speedValues = PlaybackConfig.playbackSpeeds;
    // 当前页面
    private int currentPage = -1;
    // 延时播放当前页面
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only code 10 messages from scheduleRender are handled, and only when the page stored
            // in arg1 is still current, so a delayed request for a page the user has already left
            // is dropped instead of playing the wrong narration.
            if(msg.what == 10 && msg.arg1 == currentPage)
            {
                playPage(currentPage);
            }
        }
    };
    // 是否正在拖拽中
    private boolean dragging = false;
    // 是否加载失败
    private boolean loadFailed = true;
    // 是否允许在移动网络下进行播放
    private boolean mobileNetAllowed = false;
    // 是否显示controller
    private boolean controllerVisible = true;
    // 是否自动翻页
    private boolean manualMode = true;
    // 是否是无声模式
    private boolean muted = false;
    // 是否已暂停
    private boolean paused = false;
    // 数据是否请求完毕
    private boolean dataReady = false;
    // 是否已经阅读完毕
    private boolean finishShown = false;
    // 是否正在退出
    private boolean exiting = false;
    // 是否包含题库
    private boolean hasQuestions = true;
    // 播放倍率下标
    private int speedIndex = 2;
    // 推荐阅读当前是否已播放完毕
    private boolean pageCompleted = false;
    // 退出页面点击事件
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // showExitDialog already pauses narration and sets exiting; the repeated steps below
            // leave that state unchanged.
            showExitDialog();
            exiting = true;
            //取消播放旧推荐阅读
            pauseVoice();
        }
    };
    // 滑动到最后一页是否已显示结束页
    private boolean finishPending = false;
    // 是否可以返回
    private boolean backKeyEnabled = true;
    View.OnClickListener tipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first tap on the speed button dismisses the bouncing guide and stores the flag
            // that bindViews checks, so the guide does not return; the tap still changes the
            // speed.
            if (tipLayout.getVisibility() == View.VISIBLE) {
                tipLayout.clearAnimation();
                tipLayout.setVisibility(View.GONE);
                SpHelper.putBoolean2(
                        AppPreferences.getInstance(BaseApplication.getInstance()).guideAudioSpeedChange,
                        true);
            }
            PictureBookActivity.this.changeSpeed();
        }
    };
    // mute按钮点击事件
    View.OnClickListener muteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            showControllerTemporarily();
            soundSeekBarLayout.setVisibility(View.VISIBLE);
        }
    };
    // 自动播放按钮点击事件
    View.OnClickListener autoPlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            showControllerTemporarily();
            // Rebuilt on every tap so the slide distance uses the current laid-out widths of the
            // toggle and its label.
            initAutoAnimators();
            // The branch reflects the value before the flip at the end: true here means
            // auto-advance is being turned off, logged with status code 1.
            if (manualMode)
            {
                ClickEvent clickEvent = new ClickEvent("school_app_zidongfanye_click");
                clickEvent.setAppStatusCode(1);
                ClickTracker.track(clickEvent);
                showToast(getString(R.string.auto_read_close));
                toManualAnimator.start();
            }
            else
            {
                ClickEvent clickEvent = new ClickEvent("school_app_zidongfanye_click");
                clickEvent.setAppStatusCode(0);
                ClickTracker.track(clickEvent);
                showToast(getString(R.string.auto_read_open));
                toAutoAnimator.start();
                // If the page's narration already ended while auto-advance was off, onStopped has
                // already fired and will not fire again, so the page is turned here.
                if (pageCompleted)
                {
                    nextPage();
                }
            }
            manualMode = !manualMode;
        }
    };
    // 页面点击事件
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPageTapped();
        }
    };
    // 隐藏controller
    private Runnable hideControlsTask = new Runnable()
    {

        @Override
        public void run()
        {
            // Runs five seconds after showControllerTemporarily or a volume drag, and immediately
            // when the end countdown starts; it does nothing if the controls are already hidden.
            if (controllerVisible)
            {
                controllerVisible = false;
                controllerLayout.setVisibility(View.GONE);
            }
        }
    };
    private View.OnClickListener replayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Stopping the countdown first keeps it from calling finishReading after the user
            // chose to read again; it also re-enables the back key.
            cancelFinishCountdown();
            finishPending = false;
            ClickEvent clickEvent = new ClickEvent("school_app_zaikanyici_click");
            clickEvent.setAppClassId(lessonId);
            clickEvent.setCombineType(2);
            ClickTracker.track(clickEvent);
            finishLayout.setVisibility(View.GONE);
            finishShown = false;
            // setCurrentItem on the page already selected does not fire onPageSelected, so page 0
            // is played directly here, which works because finishShown was just cleared; on any
            // other page the selection change schedules playback.
            if (pageViewPager.getCurrentItem() == 0)
            {
                playPage(0);
            }
            pageViewPager.setCurrentItem(0);
        }
    };
    // seekbar拖动事件
    SeekBar.OnSeekBarChangeListener progressChangeListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            showControllerTemporarily();
            // Releasing the thumb maps the 0 to 100 progress back to a page index; the resulting
            // page change updates the labels and schedules playback.
            if (!loadFailed)
            {
                pageViewPager.setCurrentItem(progressToPage(seekBar.getProgress()));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels the pending auto-hide so the controls stay up during the drag;
            // onStopTrackingTouch re-arms it through showControllerTemporarily.
            handler.removeCallbacks(hideControlsTask);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Before data loads, any movement is reset to 0 so the bar cannot suggest a position.
            if (loadFailed) {
                progressBar.setProgress(0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window flags are set before the content view is attached, so the first layout is
        // already full-screen and keeps the screen on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_book);
        presenter = new PicBookDetailPresenter(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Runs before bindViews because updateSpeedLabel there reads speedIndex; audioManager is
        // fetched first because bindViews sizes the volume bar from it.
        loadSpeedIndex();
        bindViews();
        // Without a network the book is not requested and the phone-state receiver is not
        // registered; the error layout's tap retries the load.
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            // 无可用网络
            showNetError();
        } else {
            // 有可用网络
            showLoading();
            loadBook(lessonId);
            phoneReceiver = new PhoneStateReceiver();
            IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneReceiver, intentFilter);
        }
    }

    private void showNetError() {
        errorNetLayout.setVisibility(View.VISIBLE);
        // A tap both toggles the controls and retries the request; the layout stays visible until
        // showBookDetail hides it.
        errorNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageTapped();
                showLoading();
                loadBook(lessonId);
            }
        });
    }

    private void hideNetError() {
        errorNetLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // 推荐阅读
        pauseVoice();
        PageViewTracker.trackExit("play_ppt_view");
        // 当前状态暂停
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面统计
        PageViewTracker.trackEnter("play_ppt_view");
        // 当前状态播放
        paused = false;
        // 如果数据准备好了，进行播放
        if (dataReady) {
            // currentPageState is non-null whenever dataReady is true, since showBookDetail sets
            // both; its index follows the selected page.
            playPage(currentPageState.getIndex());
        }
    }

    // 初始化view
    private void bindViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // 返回按钮
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(backClickListener);
        // 标题
        titleText = (TextView) findViewById(R.id.tv_title);
        // viewPager
        pageViewPager = (MyViewPager) findViewById(R.id.my_pager);
        // 静音按钮
        muteButton = (ImageView) findViewById(R.id.mute_image_view);
        muteButton.setOnClickListener(muteClickListener);
        // 自动播放按钮
        autoPlayLayout = (RelativeLayout) findViewById(R.id.ig_auto_play);
        autoPlayText = (TextView) findViewById(R.id.tv_auto);
        autoPlayLayout.setOnClickListener(autoPlayClickListener);
        // 进度条
        progressBar = (SeekBar) findViewById(R.id.seek_bar);
        progressBar.setOnSeekBarChangeListener(progressChangeListener);
        // 当前页码
        currentPageText = (TextView) findViewById(R.id.tx_pager_number1);
        // 总页码
        totalPageText = (TextView) findViewById(R.id.tx_pager_number2);
        // 底部controller
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_rl);
        // 中部controller
        controllerLayout = (RelativeLayout) findViewById(R.id.controller_rl);
        floatLayout = (FrameLayout) findViewById(R.id.layout_float);
        notLeaveTipText = (TextView) findViewById(R.id.tv_not_leave_tip);
        // loading布局
        loadingLayout = findViewById(R.id.loading_layout);
        errorServerLayout = findViewById(R.id.error_server_layout);
        errorNetLayout = findViewById(R.id.error_net_layout);
        songErrorNetLayout = findViewById(R.id.song_error_net_layout);
        // 结束布局
        finishLayout = (FrameLayout) findViewById(R.id.finish_layout);
        replayLayout = (LinearLayout) finishLayout.findViewById(R.id.replay_layout);
        replayLayout.setOnClickListener(replayClickListener);
        finishTimerText = (TextView) finishLayout.findViewById(R.id.tv_timer);
        // 音量调整布局
        soundSeekBarLayout = findViewById(R.id.sound_seekbar_layout);
        soundIntensityText = (TextView) findViewById(R.id.txtSoundIntensity);
        volumeSeekBar = (VerticalSeekBar) findViewById(R.id.mySeekBar);
        volumeSeekBar.setProgress(0);
        // The bar's range equals the music stream's own range, so its progress is written to
        // AudioManager without scaling.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser)
            {
                // Only user drags change the volume; setProgress calls from syncVolumeUi arrive
                // with fromUser false and do not loop back into AudioManager.
                if (fromUser)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
                    updateSoundText(progress, seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                handler.removeCallbacks(hideControlsTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Re-reads the real volume so the mute icon and muted flag match what was set,
                // e.g. dragging to 0 switches to the no-sound icon.
                syncVolumeUi();
                // 设置5秒后自动消失controller
                handler.postDelayed(hideControlsTask, 5000L);
            }
        });
        syncVolumeUi();
        // 倍速按钮
        audioSpeedButton = (Button) findViewById(R.id.btnAudioSpeed);
        // The speed button exists only on API 16 and up, the same split playPage uses; only that
        // newer playback path applies a speed.
        if (Build.VERSION.SDK_INT >= 16) {
            audioSpeedButton.setVisibility(View.VISIBLE);
            audioSpeedButton.setOnClickListener(tipClickListener);
            // 更新文字
            updateSpeedLabel();
        } else {
            audioSpeedButton.setVisibility(View.GONE);
        }
        // 提示View
        tipLayout = findViewById(R.id.layoutTip);
        // The guide keeps bouncing on every launch until its flag is stored by the first
        // speed-button tap.
        if (SpHelper.getBoolean(
                AppPreferences.getInstance(BaseApplication.getInstance()).guideAudioSpeedChange)) {
            tipLayout.setVisibility(View.GONE);
        } else {
            tipLayout.setVisibility(View.VISIBLE);
            // Moves the tip 15 pixels up over one second and back again, repeating forever, until
            // tipClickListener clears the animation.
            tipAnimation = new TranslateAnimation(0, 0, 0, -15);
            tipAnimation.setRepeatCount(Animation.INFINITE);
            tipAnimation.setRepeatMode(Animation.REVERSE);
            tipAnimation.setDuration(1000);
            tipLayout.startAnimation(tipAnimation);
        }
    }

    // 更新音量文字
    private void updateSoundText(int progress, int max)
    {
        // Shown as a whole percentage: progress 7 of max 15 gives 46.67, truncated to "46".
        double progressCounter = (progress * 1.0) / max * 100;
        soundIntensityText.setText("" + (int) progressCounter);
    }

    // 加载倍速index
    private void loadSpeedIndex() {
        speedIndex = SpHelper.getInt(AppPreferences.getInstance(this).audioSpeed);
        // Caps the saved value at the array length; since every lookup reduces speedIndex modulo
        // the length, a value equal to the length selects index 0.
        speedIndex = Math.min(speedIndex, PlaybackConfig.playbackSpeeds.length);
    }

    // 更新倍速button文字
    private void updateSpeedLabel() {
        // Labels exist for residues 0 to 3 only; any other residue leaves the button text as it
        // was.
        switch (speedIndex % speedValues.length) {
            case 0:
                audioSpeedButton.setText("快速");
                break;
            case 1:
                audioSpeedButton.setText("原速");
                break;
            case 2:
                audioSpeedButton.setText("慢速");
                break;
            case 3:
                audioSpeedButton.setText("很慢");
                break;
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageTapped();
            }
        });
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    // seekbar进度转page
    private int progressToPage(int progress) {
        // Scales progress 0..100 onto pages 0..n-1 with rounding: with 11 pages, progress 47 gives
        // round(10 * 0.47) = 5. The clamps keep the result inside the list.
        int index = (int) Math.round((imageUrls.size() - 1) * (progress / 100.0));
        if (index < 0) {
            index = 0;
        }
        if (index > imageUrls.size() - 1) {
            index = imageUrls.size() - 1;
        }
        return index;
    }

    // page转seekbar进度
    private int pageToProgress(int page) {
        // Inverse of progressToPage with truncation instead of rounding, e.g. page 3 of 11 gives 3
        // / 10 * 100 = 30. Page 0 returns first, so a one-page book never divides by zero.
        if (page == 0) {
            return 0;
        } else if (page == imageUrls.size() - 1) {
            return 100;
        } else {
            double a = (double)page / (imageUrls.size() - 1) * 100;
            return (int) a;
        }
    }

    // 停止推荐阅读
    private void pauseVoice() {
        if (currentPlayer != null) {
            // The legacy player is released rather than paused, so resuming means building a new
            // one in playPageLegacyPlayer; the newer player is only paused.
            currentPlayer.release();
        }
        if (currentVoicePlayer != null) {
            currentVoicePlayer.pause();
        }
    }

    // 初始化动画
    private void initAutoAnimators() {
        // The label slides across the free width of the toggle, e.g. a 120-pixel toggle with a
        // 50-pixel label gives 70 pixels; the text changes only when each slide ends.
        float animDistance = autoPlayLayout.getWidth() - autoPlayText.getWidth();
        toManualAnimator = ObjectAnimator.ofFloat(autoPlayText, "translationX", 0, animDistance);
        toManualAnimator.setDuration(300);
        toAutoAnimator = ObjectAnimator.ofFloat(autoPlayText, "translationX", animDistance, 0.0f);
        toAutoAnimator.setDuration(300);
        toManualAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                autoPlayText.setText("手动");
            }
        });
        toAutoAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                autoPlayText.setText("自动");
            }
        });
    }

    // 同步声音
    public void syncVolumeUi()
    {
        if (muteButton != null)
        {
            int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A stream volume of 0 counts as muted; showVoiceError uses that flag to show a plain
            // notice instead of a retry dialog.
            if (volumeLevel == 0)
            {
                muteButton.setImageResource(R.drawable.bg_no_sound);
                muted = true;
            }
            else
            {
                muteButton.setImageResource(R.drawable.icon_mute_defult);
                muted = false;
            }
            // 设置音量调整进度条
            volumeSeekBar.setProgress(volumeLevel);
            updateSoundText(volumeLevel, volumeSeekBar.getMax());
        }
    }

    // 改变倍速
    private void changeSpeed() {
        // The index keeps growing and is reduced modulo the speed count at each use, so taps cycle
        // through the speeds; with four speeds, index 3 becomes 4 and selects speed 0.
        speedIndex++;
        updateSpeedLabel();
        if (currentVoicePlayer != null) {
            float speed = PlaybackConfig.playbackSpeeds[speedIndex % speedValues.length];
            currentVoicePlayer.setSpeed(speed);
        }
        // 重新设置5秒后隐藏controller
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000L);
        // Stores the reduced index, so the next launch starts from the same speed.
        SpHelper.putInt2(
                AppPreferences.getInstance(this).audioSpeed,
                speedIndex % PlaybackConfig.playbackSpeeds.length);
        ClickEvent clickEvent = new ClickEvent("school_app_learn_book_yusu");
        clickEvent.setAppClassId(lessonId);
        clickEvent.setSpeed(speedIndex % PlaybackConfig.playbackSpeeds.length);
        ClickTracker.track(clickEvent);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    // 结束Activity
    @Override
    protected void onDestroy() {
        // 结束倒计时
        cancelFinishCountdown();
        if (toAutoAnimator != null) {
            toAutoAnimator.cancel();
        }
        if (toManualAnimator != null) {
            toManualAnimator.cancel();
        }
        // 结束播放器
        stopPlayer(currentPlayer);
        stopPlayer(previousPlayer);
        stopPlayer(nextPlayer);
        // Clears both the pending auto-hide and any queued play message, so neither runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (presenter != null) {
            presenter.detachView();
        }
        if (phoneReceiver != null) {
            unregisterReceiver(phoneReceiver);
        }
        super.onDestroy();
    }

    // 停止播放器
    private void stopPlayer(VideoPlayer player) {
        if (player != null) {
            player.release();
        }
        // Every call also stops all three newer audio players, so the three calls in onDestroy
        // stop them whichever playback path was in use.
        if (currentVoicePlayer != null) {
            currentVoicePlayer.stop();
        }
        if (previousVoicePlayer != null) {
            previousVoicePlayer.stop();
        }
        if (nextVoicePlayer != null) {
            nextVoicePlayer.stop();
        }
    }

    /**
     * 加载绘本详情页面
     *
     * @param readingId 阅读id
     */
    public void loadBook(String readingId) {
        addSubscription(presenter.loadBookDetail(readingId));
    }

    @Override
    public void showBookDetail(PicBookDetailBean bookDetailBean) {
        startTime = System.currentTimeMillis();
        hideLoading();
        hideNetError();
        hideServerError();
        // An empty list is treated as a server error and returns before dataReady is set, so no
        // playback can start.
        if (bookDetailBean.getMaterials().isEmpty()) {
            showServerError();
            return;
        }
        loadFailed = false;
        dataReady = true;
        this.bookDetail = bookDetailBean;
        materials = bookDetailBean.getMaterials();
        // 获取推荐阅读URL
        audioUrls = extractAudioUrls(materials);
        // 初始化推荐阅读状态、
        pageStates = createPageStates(audioUrls);
        // currentPageState is a separate object from the entries in pageStates; playback copies
        // the matching entry's load state into it before checking.
        currentPageState = new PageItem(audioUrls.get(0), 0);
        // 获取图片url
        imageUrls = extractImageUrls(materials);
        // 标题
        titleText.setText(bookDetailBean.getName());
        bookName = bookDetailBean.getName();
        // 是否有题库
        if (bookDetailBean.getQuestions() == null
                || bookDetailBean.getQuestions().size() == 0) {
            hasQuestions = false;
        } else {
            hasQuestions = true;
        }
        //有旧版题库的弹框提示更新内容
        if (PicBookQuestionChecker.hasValidQuestions(bookDetailBean.getQuestions()))
        {
            ClickEvent clickEvent = new ClickEvent("school_app_timubujianrong_click");
            clickEvent.setAppClassId(lessonId);
            clickEvent.setCombineType(2);
            ClickTracker.track(clickEvent);
            DialogHelper.showDismissableDialog(PictureBookActivity.this, "", getString(R.string.str_update_tip), getString(R.string.got_it),
                    new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            PictureBookActivity.this.finish();
                        }
                    });
        }
        else
        {
            //显示绘本导读
            checkAndShowBook();
        }
    }

    private List<PageItem> createPageStates(List<String> audioUrls) {
        List<PageItem> pageStateList = new ArrayList<>();
        // One entry per audio URL, indexed like the pages; loadPageImage records each page's image
        // load result here.
        for (int i = 0; i < audioUrls.size(); i++) {
            pageStateList.add(new PageItem(audioUrls.get(i), i));
        }
        return pageStateList;
    }

    private List<String> extractImageUrls(List<PicBookDetailBean.MaterialsBean> beans) {
        List<String> imageUrls = new ArrayList<>();
        for (PicBookDetailBean.MaterialsBean bean : beans) {
            imageUrls.add(bean.getImage_url());
        }
        return imageUrls;
    }

    private List<String> extractAudioUrls(List<PicBookDetailBean.MaterialsBean> beans) {
        List<String> audioUrls = new ArrayList<>();
        for (PicBookDetailBean.MaterialsBean bean : beans) {
            audioUrls.add(bean.getAudio_url());
        }
        return audioUrls;
    }

    @Override
    public void showErrorCode(int errorCode) {
        loadFailed = true;
        hideLoading();
        showServerError();
    }

    @Override
    public void showLoadError() {
        hideLoading();
        showNetError();
    }

    private void showServerError() {
        // 加载失败
        loadFailed = true;
        hideLoading();
        errorServerLayout.setVisibility(View.VISIBLE);
        errorServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击事件
                onPageTapped();
                showLoading();
                loadBook(lessonId);
            }
        });
    }

    private void hideServerError() {
        hideLoading();
        errorServerLayout.setVisibility(View.GONE);
    }

    private void checkAndShowBook() {
        // The pages are built before the audio list is checked, so a book with images but no audio
        // still has its pages built behind the server error layout.
        if (imageUrls == null || imageUrls.size() == 0) {
            showServerError();
        } else {
            buildPages(imageUrls);
            // 推荐阅读URL是否为空
            if (audioUrls == null || audioUrls.size() == 0)
            {
                showServerError();
            }
            else
            {
                // The total shown comes from the audio list; it matches the page count because
                // both lists are built from the same materials.
                totalPageText.setText("共" + audioUrls.size() + "页");
            }
        }
    }

    private void buildPages(final List<String> imageUrls) {
        // 设置controller显示时间
        showControllerTemporarily();
        // Starts at page 0; the first narration plays once page 0's image finishes loading and
        // schedules it.
        currentPage = 0;
        pageViews = new ArrayList<>();
        for (final String url : imageUrls) {
            final PagerImageView pagerImageView = new PagerImageView(this);
            pageViews.add(pagerImageView);
            loadPageImage(url, pagerImageView);
            // 图片点击事件
            pagerImageView.setOnClickListener(pageClickListener);
        }
        pagerAdapter = new PageViewAdapter(pageViews);
        pageViewPager.setAdapter(pagerAdapter);
        // 页面改动事件
        pageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Acts only when the pager sits exactly on a page while a drag is in progress,
                // which is what happens when the user pulls beyond the first or last page.
                if (positionOffset == 0
                        && positionOffsetPixels == 0
                        && dragging) {
                    // Pulling left on the last page opens the end layout with a three-second
                    // countdown once; finishPending stops repeats while the drag continues.
                    if (position == audioUrls.size() - 1
                            && pageViewPager.getCurSlideOrietation() == MyViewPager.SlideDirection.LEFT
                            && !finishPending) {
                        finishLayout.setVisibility(View.VISIBLE);
                        startFinishCountdown(3);
                        finishPending = true;
                        finishShown = true;
                    }
                    // Pulling right on the first page shows a toast and replays page 0 after the
                    // usual delay, since starting the drag paused its narration.
                    if (position == 0
                            && pageViewPager.getCurSlideOrietation() == MyViewPager.SlideDirection.RIGHT
                            && !finishShown) {
                        showToast(getString(R.string.str_no1_page));
                        scheduleRender(0);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                progressBar.setProgress(pageToProgress(position));
                currentPageText.setText("第" + (position + 1) + "页");
                // The tip shows on the last page only when the book has questions.
                if (hasQuestions && position == imageUrls.size() - 1) {
                    notLeaveTipText.setVisibility(View.VISIBLE);
                } else {
                    notLeaveTipText.setVisibility(View.GONE);
                }
                // The page's narration is requested after 500 ms via scheduleRender; pageCompleted
                // is reset because the new page has not played yet.
                currentPageState.setIndex(position);
                currentPageState.setUrl(audioUrls.get(position));
                scheduleRender(position);
                pageCompleted = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 1：拖拽中
                if (state == 1) {
                    pauseVoice();
                    dragging = true;
                } else {
                    dragging = false;
                    // 2：惯性滑动中
                    if (state == 2) {
                        scheduleRender(pageViewPager.getCurrentItem());
                    }
                }
            }
        });
        // onPageSelected does not run for the initial page, so a one-page book with questions
        // needs its last-page tip set here.
        if (imageUrls.size() == 1 && hasQuestions) {
            notLeaveTipText.setVisibility(View.VISIBLE);
        }
    }

    private void scheduleRender(int currentIndex) {
        // Removing pending code 10 messages first leaves at most one queued play request, and the
        // 500 ms delay lets quick successive page changes collapse into a single play.
        handler.removeMessages(10);
        Message message = Message.obtain(handler);
        message.what = 10;
        message.arg1 = currentIndex;
        handler.sendMessageDelayed(message, 500L);
    }

    /**
     * Fetches the page image with Glide only when the page is not already marked loaded. The page
     * index comes from imageUrls.indexOf(url), so pages that share an image URL all resolve to the
     * first such page's state. A failed load leaves an error layout whose tap calls this method
     * again.
     */
    private void loadPageImage(final String url, final PagerImageView pagerImageView) {
        // 图片未加载时，进行加载并且显示；
        if (pageStates.get(imageUrls.indexOf(url)).getState() != LoadState.LOADED) {
            pagerImageView.showLoading();
            Glide.with(this)
                    .load(url)
                    .into(new ViewTarget<PagerImageView, GlideDrawable>(pagerImageView) {
                        @Override
                        public void onResourceReady(GlideDrawable resource,
                                      GlideAnimation<? super GlideDrawable> glideAnimation) {
                            pagerImageView.hideLoading();
                            pagerImageView.setPagerImage(resource);
                            // Marking the page loaded is what lets playPage proceed, so if this is
                            // the page on screen its narration is scheduled now.
                            pageStates.get(imageUrls.indexOf(url)).setState(LoadState.LOADED);
                            if (pageViewPager.getCurrentItem() == imageUrls.indexOf(url)) {
                                scheduleRender(pageViewPager.getCurrentItem());
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            pagerImageView.hideLoading();
                            pagerImageView.showErrorLayout();
                            // Recording ERROR keeps playback blocked for this page until a retry
                            // succeeds.
                            pageStates.get(imageUrls.indexOf(url)).setState(LoadState.ERROR);
                            pagerImageView.getmErrorLayout().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pagerImageView.hideErrorLayout();
                                    loadPageImage(url, pagerImageView);
                                }
                            });
                        }
                    });
        }
    }

    // 播放
    private void playPage(int page) {
        //api>=16 使用新的音频播放器
        if (Build.VERSION.SDK_INT >= 16) {
            // The newer path, which applies speed and reuses players for adjacent pages, runs on
            // API 16 and up; older devices use the VideoPlayer path.
            playPageNewPlayer(page);
        } else {
            playPageLegacyPlayer(page);
        }
    }

    // 播放推荐阅读
    private void playPageNewPlayer(int page) {
        if (currentPageState != null) {
            // 获取页面状态
            currentPageState.setState(pageStates.get(currentPageState.getIndex()).getState());
            if (currentPageState.getState() == LoadState.LOADED) {
                // 判断是否允许播放推荐阅读
                if (isPlayable()) {
                    // On mobile data without prior consent the dialog is shown instead of playing;
                    // accepting it calls playPage again.
                    if (!mobileNetAllowed &&
                            !NetworkUtils.isWifiConnected(getBaseContext()) && NetworkUtils.isMobileConnected(getBaseContext())) {
                        // 如果不是wifi，弹出提示
                        showMobileNetTip(page);
                    } else {
                        //API>=16 使用ExoAudioPlayer
                        currentVoicePlayer = swapPlayer(currentVoicePlayer, audioUrls.get(page));
                        //预加载前一个音频
                        if (page > 0) {
                            // Fills the neighbouring slots with players for the previous and next
                            // pages so a page turn can reuse one that already has its source set.
                            previousVoicePlayer = swapPlayer(previousVoicePlayer, audioUrls.get(page - 1));
                            previousVoicePlayer.setDataSource(audioUrls.get(page - 1));
                        }
                        //预加载后一个音频
                        if (page < audioUrls.size() - 1) {
                            nextVoicePlayer = swapPlayer(nextVoicePlayer, audioUrls.get(page + 1));
                            nextVoicePlayer.setDataSource(audioUrls.get(page + 1));
                        }
                        //播放当前页面
                        if (currentVoicePlayer != null) {
                            // Listener, speed and source are reapplied every time, because the
                            // returned player may have served a neighbouring slot before.
                            setupVoiceListener();
                            float speed = PlaybackConfig.playbackSpeeds[speedIndex % speedValues.length];
                            currentVoicePlayer.setSpeed(speed);
                            currentVoicePlayer.setDataSource(audioUrls.get(page));
                            currentVoicePlayer.play(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a player for nextUrl, preferring a slot that already holds that URL; that slot
     * receives the passed-in player in exchange. Example, moving from page 2 to 3: the url3 call
     * finds url3 in nextVoicePlayer, parks the page-2 player there and returns the page-3 player;
     * the url2 call swaps it back into the previous slot, leaving the page-1 player in next; the
     * url4 call finds no match and reuses that leftover. With no match and a null argument, a new
     * ExoAudioPlayer is created.
     */
    private AudioPlayer swapPlayer(AudioPlayer player, String nextUrl) {
        AudioPlayer targetPlayer = null;
        if (null != currentVoicePlayer && TextUtils.equals(currentVoicePlayer.getSourceUrl(), nextUrl)) {
            //当前播放的音频
            targetPlayer = currentVoicePlayer;
            currentVoicePlayer = player;
        } else if (null != previousVoicePlayer && TextUtils.equals(previousVoicePlayer.getSourceUrl(), nextUrl)) {
            //上一个预加载的音频
            targetPlayer = previousVoicePlayer;
            previousVoicePlayer = player;
        } else if (null != nextVoicePlayer && TextUtils.equals(nextVoicePlayer.getSourceUrl(), nextUrl)) {
            //下一个预加载的音频
            targetPlayer = nextVoicePlayer;
            nextVoicePlayer = player;
        }
        if (null == targetPlayer) {
            targetPlayer = player;
        }
        return null == targetPlayer ? new ExoAudioPlayer(this) : targetPlayer;
    }

    private void setupVoiceListener() {
        currentVoicePlayer.setListener(new AudioPlayer.PlayerListener() {
            @Override
            public void onPlaying() {
            }

            @Override
            public void onPaused() {
            }

            // On the last page, finished narration opens the end layout and starts the countdown;
            // on any page it marks completion and, when manualMode is true, turns the page, which
            // nextPage skips on the last page.
            @Override
            public void onStopped() {
                //如果是最后一页，自动跳转结束
                if (pageViewPager.getCurrentItem() == audioUrls.size() - 1) {
                    finishLayout.setVisibility(View.VISIBLE);
                    startFinishCountdown(3);
                    finishShown = true;
                }
                pageCompleted = true;
                //如果是自动翻页，去下一页
                if (manualMode) {
                    nextPage();
                }
            }

            @Override
            public void onBufferingChanged(boolean ready) {
                //播放中间有加载中，去掉加载框
                if (ready) {
                    // Playback becoming ready also hides the loading layout that may still cover
                    // the page.
                    hideLoading();
                }
            }

            @Override
            public void onError(int what, String message) {
                showVoiceError();
            }
        });
    }

    // 旧的方式来播放推荐阅读
    private void playPageLegacyPlayer(int page) {
        if (currentPageState != null) {
            // Same gate as the newer path: the page image must be loaded and isPlayable must pass.
            currentPageState.setState(pageStates.get(currentPageState.getIndex()).getState());
            if (currentPageState.getState() == LoadState.LOADED) {
                // 隐藏loading动画
                hideLoading();
                // 取消所有播放任务
                pauseVoice();
                // 是否可以播放
                if (isPlayable()) {
                    // 如果接入移动网络 弹出提示
                    if (!mobileNetAllowed && !NetworkUtils.isWifiConnected(getBaseContext()) && NetworkUtils.isMobileConnected(getBaseContext())) {
                        showMobileNetTip(page);
                    } else {
                        // 播放
                        com.cyvonex.config.Logger.error("zhangsan","start======1");
                        // Reuses a preloaded neighbour for this URL when findReusablePlayer offers
                        // one; otherwise a new player is created and both neighbours are released.
                        currentPlayer = findReusablePlayer(audioUrls.get(page));
                        if (currentPlayer == null) {
                            currentPlayer = createPlayer(audioUrls.get(page));
                            if (previousPlayer != null) {
                                previousPlayer.release();
                            }
                            if (nextPlayer != null) {
                                nextPlayer.release();
                            }
                        }
                        com.cyvonex.config.Logger.error("zhangsan","stop======1");
                        // The fields are cleared before new neighbours are built, so a neighbour
                        // reused as currentPlayer is now held only by currentPlayer; the new
                        // previous and next players get load(url) at creation.
                        previousPlayer = null;
                        nextPlayer = null;
                        if (page > 0) {
                            previousPlayer = createPlayer(audioUrls.get(page - 1));
                        }
                        if (page < audioUrls.size() - 1) {
                            nextPlayer = createPlayer(audioUrls.get(page + 1));
                        }
                        currentPlayer.play(new VideoPlayer.PlayerListener() {
                            // In this path the prepared callback runs the end-of-page steps that
                            // onStopped runs in the newer path: end layout on the last page,
                            // pageCompleted, and a page turn when manualMode is true.
                            @Override
                            public void onPrepared(com.pili.pldroid.player.PLMediaPlayer player) {
                                //如果是最后一页，自动跳转到结束页面
                                if (pageViewPager.getCurrentItem() == audioUrls.size() - 1) {
                                    finishLayout.setVisibility(View.VISIBLE);
                                    startFinishCountdown(3);
                                    finishShown = true;
                                }
                                pageCompleted = true;
                                //如果是自动翻页，自动跳转下一页
                                if (manualMode) {
                                    nextPage();
                                }
                            }

                            @Override
                            public boolean onError(com.pili.pldroid.player.PLMediaPlayer player, int errorCode) {
                                // The listed codes lead to the voice-error dialog and any other
                                // code to the server-error layout; the callback returns true in
                                // both cases.
                                boolean voiceError = false;
                                switch (errorCode) {
                                    case -2002:
                                        voiceError = true;
                                        break;
                                    case -2001:
                                        voiceError = true;
                                        break;
                                    case -110:
                                        voiceError = true;
                                        break;
                                    case -11:
                                        voiceError = true;
                                        break;
                                    case -5:
                                        voiceError = true;
                                        break;
                                }
                                if (voiceError) {
                                    showVoiceError();
                                    com.cyvonex.config.Logger.error("zs","======= playVoiceError");
                                } else {
                                    showServerError();
                                }
                                return true;
                            }

                            @Override
                            public boolean onInfo(com.pili.pldroid.player.PLMediaPlayer player, int what, int extra) {
                                // Any info event or the start of playback removes the loading
                                // layout.
                                hideLoading();
                                return true;
                            }

                            @Override
                            public void onStarting(com.pili.pldroid.player.PLMediaPlayer player, int mute) {
                                hideLoading();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * A previous-slot player is reused when its URL matches and it has no error, and the next
     * player is then released. Otherwise the previous player is released, and the next player is
     * reused only if its URL matches and it is not yet prepared. Players not chosen are released,
     * and null tells the caller to create a new one.
     */
    private VideoPlayer findReusablePlayer(String url) {
        VideoPlayer reusablePlayer = null;
        if (previousPlayer != null && previousPlayer.getUrl().equals(url) && !previousPlayer.hasError()) {

            if (nextPlayer != null) {
                nextPlayer.release();
            }
            reusablePlayer = previousPlayer;
        } else {
            if (previousPlayer != null) {
                previousPlayer.release();
            }
            if (nextPlayer != null && nextPlayer.getUrl().equals(url) && !nextPlayer.isPrepared()) {

                if (previousPlayer != null) {
                    previousPlayer.release();
                }
                reusablePlayer = nextPlayer;
            } else {
                if (nextPlayer != null) {
                    nextPlayer.release();
                }
            }
        }
        return reusablePlayer;
    }

    /**
     * Calls load(url) before returning, so neighbours start on their URL as soon as they are
     * created.
     */
    private VideoPlayer createPlayer(String url) {
        VideoPlayer player = new VideoPlayer(getBaseContext());
        player.load(url);
        return player;
    }

    /**
     * A positive click closes the activity; a negative click grants mobile-data playback for the
     * rest of this activity and retries the same page.
     */
    private void showMobileNetTip(final int page) {
        DialogHelper.showDialogWithCallback(PictureBookActivity.this, "", getString(R.string.str_mobile_net_tip),
                getString(R.string.video_cancel),
                getString(R.string.video_quit), new DialogClickCallback() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        PictureBookActivity.this.finish();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mobileNetAllowed = true;
                        playPage(page);
                    }

                    @Override
                    public void onDialogDismiss(DialogInterface dialogInterface) {
                    }
                });
    }

    // 判断是否可以播放推荐阅读
    private boolean isPlayable() {
        // Playback needs data loaded without failure, the activity not paused, no exit dialog open
        // and no end layout shown.
        return !loadFailed && !paused && dataReady && !exiting && !finishShown;
    }

    // 推荐阅读加载失败
    private void showVoiceError() {
        // When the stream is muted the user only gets a notice; otherwise the positive button
        // retries the current page and the negative one just closes the dialog.
        if (muted) {
            DialogHelper.showDismissableDialog(PictureBookActivity.this, "", getString(R.string.voice_error_tip_mute), getString(R.string.got_it),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
        } else {
            DialogHelper.showDialogWithCallback(PictureBookActivity.this, "", getString(R.string.voice_error_tip),
                    getString(R.string.voice_refresh),
                    getString(R.string.video_quit), new DialogClickCallback() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            playPage(pageViewPager.getCurrentItem());
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onDialogDismiss(DialogInterface dialogInterface) {
                        }
                    });
        }
    }
    // 下一页
    private void nextPage()
    {
        // Does nothing on the last page, so auto-advance stops there and the end countdown takes
        // over.
        if (pageViewPager.getCurrentItem() < imageUrls.size() - 1)
        {
            pageViewPager.setCurrentItem(pageViewPager.getCurrentItem() + 1);
        }
    }

    private void showToast(String content) {
        ToastUtil.showCentered(this, content);
    }

    // 切换controller的显示状态
    private void onPageTapped() {
        // Taps on pages, the loading layout and the error layouts all toggle the controls through
        // here.
        if (!controllerVisible) {
            showControllerTemporarily();
        } else {
            hideController();
        }
    }

    /**
     * Showing the controls closes the volume panel and restarts the five-second hide timer, so
     * repeated taps extend the visible time.
     */
    private void showControllerTemporarily() {
        controllerVisible = true;
        controllerLayout.setVisibility(View.VISIBLE);
        soundSeekBarLayout.setVisibility(View.GONE);
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000L);
    }

    private void hideController() {
        controllerVisible = false;
        controllerLayout.setVisibility(View.GONE);
        handler.removeCallbacks(hideControlsTask);
    }

    // 结束阅读
    private void showExitDialog() {
        // Logs the back event, pauses narration and sets exiting so any scheduled play request is
        // refused while the dialog is up.
        ClickEvent clickEvent = new ClickEvent("school_app_huiben_fanhui_click");
        clickEvent.setAppClassId(lessonId);
        clickEvent.setCombineType(2);
        ClickTracker.track(clickEvent);
        // 停止推荐阅读播放
        pauseVoice();
        exiting = true;
        //提示是否真的结束阅读
        DialogHelper.showDialogWithCallback(PictureBookActivity.this, "", getString(R.string.video_return),
                getString(R.string.video_cancel),
                getString(R.string.video_quit), new DialogClickCallback() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        //不结束，继续阅读
                        ClickTracker.track(new ClickEvent("school_app_jixu_click"));
                        // If an end countdown exists, CountDownTimer.start runs it again from its
                        // full three seconds; the exit dialog did not cancel it.
                        if (finishCountdown != null) {
                            finishCountdown.start();
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        ClickTracker.track(new ClickEvent("school_app_fangqi_click"));
                        finish();
                    }

                    @Override
                    public void onDialogDismiss(DialogInterface dialogInterface) {
                        // Clears exiting and replays the current page when the dialog closes;
                        // isPlayable still blocks that replay if the end layout is showing.
                        exiting = false;
                        if (currentPageState != null) {
                            playPage(currentPageState.getIndex());
                        }
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is handled; held-key repeats are ignored. Back is consumed
        // even when disabled during the countdown, so it never closes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 点击退出按钮
            if (backKeyEnabled) {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 结束倒计时
    private void startFinishCountdown(long finishDelay) {
        cancelFinishCountdown();
        // Posting the hide task hides the controls right away, and the back key stays disabled
        // until the countdown is cancelled.
        handler.post(hideControlsTask);
        backKeyEnabled = false;
        // Ticks every 970 ms over finishDelay seconds, e.g. 3000 ms for the value 3 that every
        // caller passes.
        finishCountdown = new CountDownTimer(1000 * finishDelay, 970) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 35 ms lets a tick that arrives just under a whole second show that
                // second, e.g. 2970 ms remaining shows (35 + 2970) / 1000 = 3 rather than 2.
                finishTimerText.setText(String.valueOf((35+ millisUntilFinished) / 1000));
            }
            @Override
            public void onFinish() {
                finishReading();
                finishTimerText.setText("0");
            }
        }.start();
    }

    public void cancelFinishCountdown() {
        // Re-enabling back here serves replay, the start of a new countdown and onDestroy alike.
        backKeyEnabled = true;
        if (finishCountdown != null) {
            finishCountdown.cancel();
            finishCountdown = null;
        }
    }

    // 结束阅读，跳转阅读完成
    private void finishReading()
    {
        ClickEvent clickEvent = new ClickEvent("school_app_jixurenwu_click");
        clickEvent.setAppClassId(lessonId);
        clickEvent.setCombineType(2);
        clickEvent.setSpeed(speedIndex % speedValues.length);
        ClickTracker.track(clickEvent);
        long currentTime = System.currentTimeMillis();
        // Whole seconds since the book loaded, plus one, e.g. 12,400 ms gives 12 + 1 = 13; the
        // value is sent as a string with the lesson id and book name.
        int duration = (int)((currentTime - startTime) / 1000) + 1;
        com.cyvonex.config.Logger.debug("lisi", "duration" + duration + "   " +  currentTime + "   " + startTime);
        // 跳转阅读完成页面
        RouterManager.getInstance().buildPostcard("/picbook/study/complete")
                .withString("duration", String.valueOf(duration))
                .withString("lessonId", lessonId)
                .withString("title", bookName)
                .navigation();
        finish();
    }

    // 电话状态变化广播
    private class PhoneStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The receiver is registered only for phone-state changes, so every broadcast it gets
            // passes this check and pauses narration.
            if (!intent.getAction().equals(
                    Intent.ACTION_NEW_OUTGOING_CALL))
            {
                pauseVoice();
            }
        }
    }
}

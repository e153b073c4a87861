/*
 * Draws a control overlay for a video player that implements the PLDroid IMediaController
 * interface, stacking five inflated layers in this FrameLayout: tips, bottom bar, top bar, center
 * play button and finish screen. The player arrives through setMediaPlayer, and every playback
 * action and progress read goes through that MediaPlayerControl. The controlHandler uses message 2
 * to poll position about once a second for the seek bar and time labels, and message 1 to hide the
 * bars after hideTimeout. The tipsHandler uses message 5 to sample position every 5 s and reveal
 * the near-end homework tip. showFinish(true) locks the bars and starts a countdown that calls
 * NextTaskListener when it ends, and volume is read and written on the music stream through
 * AudioManager.
 */
package com.cyvonex.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * The player drives this view through show, hide, isShowing, setEnabled, setAnchorView and
 * setMediaPlayer.
 */
public class VideoPlayerView extends FrameLayout implements IMediaController {
    /**
     * Null until setMediaPlayer is called, and most methods return early or do nothing while it is
     * null.
     */
    private IMediaController.MediaPlayerControl    mediaPlayer;

    /*播放画面上面的布局*/
    private View            topLayout;
    /*播放画面底部控制按钮所在的布局*/
    private View            bottomLayout;
    /*播放画面中心下面的布局提示*/
    private View            tipsLayout;
    /*播放画面中心播放按钮布局*/
    private View            centerLayout;
    /*播放结束提示按钮*/
    private View            finishLayout;

    /**
     * Panel holding the vertical volume bar. The sound button toggles it and hide() closes it.
     * setOnScaleClickListener casts its params to RelativeLayout params, so its parent must be a
     * RelativeLayout.
     */
    private View     soundSeekBarLayout;
    /**
     * Its max is the music stream's max volume, so progress is a raw volume index that can be
     * passed straight to setStreamVolume.
     */
    private VerticalSeekBar volumeSeekBar;

    /**
     * Progress runs from 0 to 1000 in thousandths of the duration, and secondary progress shows
     * the buffered share on the same scale.
     */
    private SeekBar       seekBar;
    private TextView      totalTimeText,
            currentTimeText,
            soundIntensityText;                             // 音量强度
    private TextView      taskTitleText;                    // 视频题目
    private TextView      timerText;                        // 计时器
    private ImageView      closeButton,
            soundButton,
            scaleButton;


    /**
     * True between show() and hide(), and isShowing() returns it.
     */
    private boolean  controlsVisible                   = false;

    /**
     * Set for the length of a drag, so that syncProgress and the message 2 chain do not move the
     * thumb under the finger.
     */
    private boolean  userSeeking;                         // 用户正在拖动进度条

    private boolean  soundPanelShown                   = false;

    private boolean  initialized                       = false;

    /**
     * Set by showFinish(true), and while it is set show() returns at once.
     */
    private boolean  controlsLocked;                      // 为true时不显示控制栏
    /**
     * When seekLocked is set, setEnabled leaves the seek bar alone. centerEnabled gates
     * setCenterVisible(true). tipsSuppressed is set by suppressTips and is never cleared in this
     * class.
     */
    private boolean  seekLocked,                          // seek bar是否能够拖动
            centerEnabled = true,
            tipsSuppressed;                    // 是否禁止提示

    /**
     * While true, progress polling is stopped and onTouchEvent returns false.
     */
    private boolean    errorShown;                        // 播放错误提示
    private View       replayLayout;                      // 重播布局
    /**
     * Cached by syncProgress, and 0 before the first poll, so a drag made before then seeks to 0.
     */
    private long       duration;



    /**
     * A new timer is created on each startCountdown call, and cancelCountdown cancels the latest
     * one.
     */
    private CountDownTimer     countDownTimer;                    // 自动播放下一节的计时器
    /**
     * False while the finish countdown is running, and true again after cancelCountdown.
     */
    private boolean            isLearn              = true;       // 判断是否在学习
    private boolean            isHideTop            = false;      // 是否隐藏顶部布局
    private ImageView          playButton;


    /**
     * Written only by the tipsHandler, so it can trail the real position by up to 5 s.
     */
    private long               currentPosition      = 0;               //当前视频播放位置
    private boolean            hasHomework;                       //是否有作业

    private ReplayListener     replayListener;

    private OnClickListener    scaleClickListener;
    private NextTaskListener   nextTaskListener;
    private ReturnListener     returnListener;
    private AudioManager       audioManager;
    /**
     * Seeking mutes the music stream when this is set, and the end of a drag always unmutes it.
     */
    private boolean            muteOnSeek           = true;       // 播放器seek的时候，静音
    /**
     * Holds the application context, which the create*Layout methods use to inflate.
     */
    private Context            context;
    private VideoStateListener videoStateListener;
    /**
     * Always this view, and setAnchorView rebinds widgets from it.
     */
    private View               rootView;

    /**
     * initAudio must run first, because the create*Layout methods read the context field and
     * bindViews reads audioManager. centerLayout must exist before bindViews, which attaches its
     * touch listener.
     */
    public VideoPlayerView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rootView = this;
        initialized = true;
        initAudio(context);

        //设置提示布局
        tipsLayout = createTipsLayout();
        // The tips strip is 184 by 29 dp, pinned bottom-right with a 36 dp bottom margin and a 15
        // dp right margin.
        FrameLayout.LayoutParams tipsParam = new FrameLayout.LayoutParams(dipToPx(context, 184), dipToPx(context, 29));
        tipsParam.gravity = Gravity.END | Gravity.BOTTOM;
        tipsParam.bottomMargin = dipToPx(context, 36);
        tipsParam.rightMargin = dipToPx(context, 15);
        tipsLayout.setLayoutParams(tipsParam);
        addView(tipsLayout);


        //设置底部布局
        bottomLayout = createBottomLayout();
        bottomLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bottomLayout);

        //设置顶部布局
        topLayout = createTopLayout();
        topLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(topLayout);

        //设置播放中心布局
        centerLayout = createCenterLayout();
        FrameLayout.LayoutParams playLayout = new FrameLayout.LayoutParams(dipToPx(context, 69), dipToPx(context, 69));
        playLayout.gravity = Gravity.CENTER;
        centerLayout.setLayoutParams(playLayout);
        addView(centerLayout);

        //设置视频结束布局
        finishLayout = createFinishLayout();
        // The finish overlay is sized once, here, to the display's pixel width and height at
        // construction time.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        finishLayout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        addView(finishLayout);
        // Looks up widget ids across all the layers added above, so every id must exist in one of
        // the inflated layouts.
        bindViews(this);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //空响应，使该视图可点击
            }
        });
    }

    //初始化音频管理者
    private boolean initAudio(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(this.context.AUDIO_SERVICE);
        return true;
    }

    /**
     * Subclasses may override these factories, but bindViews dereferences soundButton,
     * volumeSeekBar, closeButton, replayLayout and scaleButton without null checks, so any
     * replacement layout must still contain those ids.
     */
    protected View createBottomLayout() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.video_bottom_layout, null);
    }

    protected View createTopLayout() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.video_top_layout, null);
    }

    protected View createCenterLayout() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.video_center_layout, null);
    }

    protected View createFinishLayout() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.video_finish_layout, null);
    }

    protected View createTipsLayout() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(R.layout.video_tip_layout, null);
    }

    // 如果播放器不支持，则禁用play按钮
    private void updatePlayEnabled() {
        // Only disables the button. setEnabled re-enables it first and then calls this method, so
        // a player that cannot pause keeps its play button disabled.
        if (mediaPlayer != null && playButton != null && !mediaPlayer.canPause()) {
            playButton.setEnabled(false);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler controlHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case 1:
                    hide();
                    break;
                case 2:
                    pos = syncProgress();
                    if (!userSeeking) {
                        Message newMsg = obtainMessage(2);
                        // Aligns the next refresh to the next whole second of playback. At pos
                        // 12300 the delay is 700 ms, so the next run lands near 13000. When
                        // syncProgress returns 0, the delay is a full 1000 ms.
                        sendMessageDelayed(newMsg, 1000 - (pos % 1000));
                        updatePlayButton();
                    }
                    break;
            }
        }
    };

    /**
     * Called from the constructor and again from setAnchorView, so listeners are set again and the
     * volume bar is resynced with each call.
     */
    private void bindViews(View bindView) {
        playButton = (ImageView) bindView.findViewById(R.id.video_play);
        if (playButton != null) {
            playButton.requestFocus();
            playButton.setOnClickListener(playClickListener);
        }

        seekBar = (SeekBar) bindView.findViewById(R.id.video_seekbar);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            seekBar.setMax(1000);
        }

        totalTimeText = (TextView) bindView.findViewById(R.id.video_total_time_text);
        currentTimeText = (TextView) bindView.findViewById(R.id.video_current_time_text);
        soundButton = (ImageView) bindView.findViewById(R.id.video_sound_button);
        // soundPanelShown mirrors the panel's visibility, and hide() resets both.
        // soundSeekBarLayout is assigned just below, which is before any click can arrive.
        soundButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (soundPanelShown) {
                    soundSeekBarLayout.setVisibility(GONE);
                    soundPanelShown = false;
                } else {
                    soundSeekBarLayout.setVisibility(VISIBLE);
                    soundPanelShown = true;
                }
            }
        });
        soundSeekBarLayout = (View) bindView.findViewById(R.id.sound_seekbar_layout);
        // SeekBar
        volumeSeekBar = (VerticalSeekBar) bindView.findViewById(R.id.mySeekBar);
        // Reset before the max is set, and refreshVolume then moves the bar to the real stream
        // volume.
        volumeSeekBar.setProgress(0);
        volumeSeekBar.setOnSeekBarChangeListener(volumeListener);
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        soundIntensityText = (TextView) findViewById(R.id.txtSoundIntensity);
        refreshVolume();// 刷新

        closeButton = (ImageView) bindView.findViewById(R.id.BtnClose);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (returnListener != null) {
                    returnListener.onReturn();
                }
            }
        });

        // 需要对view添加touch事件
        centerLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: // 抬起
                        if (mediaPlayer != null) {
                            // 开始播放
                            mediaPlayer.start();
                            setCenterVisible(false); //隐藏中间的播放按钮
                            //发送隐藏控制栏
                            controlHandler.removeMessages(1);
                            // Removing first keeps a single pending hide, so the bars stay for a
                            // full hideTimeout after the tap.
                            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(1),hideTimeout);
                            return true;
                        }
                        return false;
                }
                return true; // 代表整个消息被中断，不再往下分发了，所以点击事件也消耗了
            }
        });

        tipsLayout = bindView.findViewById(R.id.tips_layout);
        taskTitleText = (TextView) bindView.findViewById(R.id.task_theme);
        timerText = (TextView) bindView.findViewById(R.id.tv_timer);

        // 重新播放
        replayLayout = findViewById(R.id.replay_layout);
        // The countdown is cancelled before the overlay closes, so onFinish cannot jump to the
        // next task. Hiding the overlay also clears controlsLocked, and the bar is reset to 0
        // before the listener runs.
        replayLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelCountdown();
                showFinish(false);
                seekBar.setProgress(0);
                if (replayListener != null) {
                    replayListener.onReplay();
                }
            }
        });

        // Clicks are forwarded to the listener set by setOnScaleClickListener, which is also what
        // makes the button visible.
        scaleButton = (ImageView) findViewById(R.id.btn_scale);
        scaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scaleClickListener != null) {
                    scaleClickListener.onClick(v);
                }
            }
        });
    }


    //更新播放进度
    private long syncProgress() {
        if (mediaPlayer == null || userSeeking) {
            return 0;
        }
        long position = mediaPlayer.getCurrentPosition();
        long duration = mediaPlayer.getDuration();
        if (seekBar != null) {
            if (duration > 0) {
                // Multiplying in long before dividing keeps the result exact to a thousandth and
                // avoids int overflow for long videos.
                long pos = 1000L * position / duration; // position /
                // duration = pos /
                // 1000
                seekBar.setProgress((int) pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }

        // Cached even when it is 0, and onProgressChanged and onStopTrackingTouch convert progress
        // to time with it.
        this.duration = duration;

        if (this.duration != 0) {
            if (totalTimeText != null) {
                totalTimeText.setText(formatTime(this.duration));
            }
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime(position));
            }
            return position;
        }

        return 0;
    }

    //格式化时间
    private static String formatTime(long timeMs) {
        int totalSec = (int) (timeMs / 1000);

        int sec = totalSec % 60;
        int min = (totalSec / 60) % 60;
        int hour = totalSec / 3600;

        return hour > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec).toString() : String.format(Locale.US, "%02d:%02d", min, sec).toString();
    }

    //进度条拖动监听
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            userSeeking = true;
            // Stops the polling chain so the thumb stays where the user drags it.
            controlHandler.removeMessages(2);
            if (muteOnSeek) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }

        @Override
        public void onProgressChanged(SeekBar sk, final int progress, boolean fromuser) {
            if (mediaPlayer == null) {
                return;
            }
            // Checked before the fromuser test, so this also runs for programmatic changes. It
            // compares the player's real position, not the thumb, and progress 0, as set by
            // replay, keeps the tip hidden.
            if (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 5000 && progress != 0 && !tipsSuppressed) {
                showTips(true);
            } else {
                showTips(false);
            }
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }
            long duration = VideoPlayerView.this.duration;
            // Shows the target time while dragging, without seeking yet. For example, duration
            // 120000 and progress 500 give 60000, shown as "01:00".
            long newPosition = (duration * progress) / 1000L;
            String time = formatTime(newPosition);
            if (currentTimeText != null)
                currentTimeText.setText(time);

        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mediaPlayer == null) {
                return;
            }
            // The seek happens only when the finger lifts, using the cached duration.
            mediaPlayer.seekTo(duration * bar.getProgress() / 1000L);
            show(hideTimeout);
            // show() above queued an immediate message 2 while userSeeking was still true.
            // Removing it means polling restarts only through the delayed post below, one second
            // after the seek.
            controlHandler.removeMessages(2);
            // Unmutes whether or not muteOnSeek muted the stream at drag start.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            userSeeking = false;
            controlHandler.sendEmptyMessageDelayed(2, 1000);
        }
    };

    //显示或隐藏提示布局
    public void showTips(boolean show) {
        if (this.tipsLayout != null) {
            if (hasHomework && show) {
                tipsLayout.setVisibility(View.VISIBLE);
            } else {
                tipsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Converts the volume index to a whole percentage. For example, 7 of 15 is 46.67, which
     * becomes 46.
     */
    private void updateVolumeText(int progress, int max) {
        int d = (int) ((progress * 1.0 / max) * 100);
        soundIntensityText.setText("" + d);
    }

    /**
     * Reads the music stream volume, chooses the muted icon when it is 0, and syncs the bar and
     * the percentage text.
     */
    public void refreshVolume() {
        if (soundButton != null) {
            int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (curVolume == 0) {
                soundButton.setBackgroundResource(R.drawable.bg_no_sound);
            } else {
                soundButton.setBackgroundResource(R.drawable.icon_mute_defult);
            }
            // This setProgress reaches volumeListener with fromUser false, so the stream volume is
            // not written back.
            volumeSeekBar.setProgress(curVolume);
            updateVolumeText(curVolume, volumeSeekBar.getMax());
        }
    }

    // 音量调节
    private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            refreshVolume();
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(1), hideTimeout);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            controlHandler.removeMessages(1);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            if (fromUser) {
                // 调节音量
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
                // 更新view强度
                updateVolumeText(progress, seekBar.getMax());
            }
        }
    };

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(hideTimeout);
        return false;
    }

    //设置显示隐藏控制button时间，默认是5s
    private static int hideTimeout = 5000;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (mediaPlayer == null) {
            handled = false;
        } else {
            int keyCode = event.getKeyCode();
            final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
            // Requiring repeat count 0 on ACTION_DOWN makes one press toggle exactly once, even if
            // the key auto-repeats.
            if (uniqueDown && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
                togglePlayPause();
                show(hideTimeout);
                if (playButton != null) {
                    playButton.requestFocus();
                }
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updatePlayButton();
                }
            } else if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
                show(hideTimeout);
                handled = super.dispatchKeyEvent(event);
            } else {
                hide();
            }
        }
        return handled;
    }

    /**
     * Picks the pause icon while playing and the play icon otherwise.
     */
    private void updatePlayButton() {
        if (mediaPlayer == null || rootView == null || playButton == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.pause_selector);
        } else {
            playButton.setBackgroundResource(R.drawable.play_selector);
        }
    }

    // 通知的状态：0 已暂停，1 开始播放
    private void togglePlayPause() {
        if (mediaPlayer == null) {
            return;
        }
        // Pausing shows the center button, subject to centerEnabled, and starting hides it, before
        // the listener is told.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            setCenterVisible(true);
            if (videoStateListener != null) {
                videoStateListener.onVideoStateChanged(0);
            }
        } else {
            mediaPlayer.start();
            setCenterVisible(false);
            if (videoStateListener != null) {
                videoStateListener.onVideoStateChanged(1);
            }
        }
        updatePlayButton();
    }

    /**
     * Shows the center button only when it is both requested and enabled, and otherwise removes it
     * from layout.
     */
    public void setCenterVisible(boolean isShow) {
        if (isShow && centerEnabled) {
            centerLayout.setVisibility(VISIBLE);
        } else {
            centerLayout.setVisibility(GONE);
        }
    }

    private OnClickListener playClickListener = new OnClickListener() {
        public void onClick(View v) {
            togglePlayPause();
        }
    };

    private View anchorView;

    @Override
    public void setAnchorView(View view) {
        anchorView = view;

        if (anchorView == null) {
            hideTimeout = 0;
        }
        bindViews(rootView);
    }

    @Override
    public void setMediaPlayer(IMediaController.MediaPlayerControl player) {
        mediaPlayer = player;
        updatePlayButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (isShowing()) {
                    hide();
                } else {
                    show(hideTimeout);
                }
                break;
        }
        // DOWN is taken so that the UP arrives, except while the error overlay below is up: it
        // takes the tap itself, to retry and toggle the controls.
        return !errorShown;
    }

    @Override
    public void show() {
        show(hideTimeout);

    }

    /**
     * Does nothing while locked. Only the first call from the hidden state changes visibility, but
     * each call refreshes the play icon, queues a progress refresh unless the error view is up,
     * and, for a nonzero timeout, restarts the hide timer.
     */
    public void show(int timeout) {
        if (controlsLocked)
            return;
        if (!controlsVisible) {
            if (anchorView != null && anchorView.getWindowToken() != null) {
                // Clearing the flags to 0 brings back the system bars, but only when the anchor is
                // attached to a window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    anchorView.setSystemUiVisibility(0);
                }
            }
            if (playButton != null) {
                playButton.requestFocus();
            }
            updatePlayEnabled();
            // INVISIBLE hides the top bar but keeps its space in the layout.
            if(!isHideTop){
                topLayout.setVisibility(View.VISIBLE);
            }else{
                topLayout.setVisibility(View.INVISIBLE);//隐藏top
            }
            bottomLayout.setVisibility(View.VISIBLE);
            controlsVisible = true;
        }
        updatePlayButton();
        if (!errorShown) {
            controlHandler.sendEmptyMessage(2); //用来更新进度条
        }
        // With a timeout of 0 the bars stay up, and any hide that is already pending is left in
        // place.
        if (timeout != 0) {
            controlHandler.removeMessages(1);
            controlHandler.sendMessageDelayed(controlHandler.obtainMessage(1), timeout);
        }
    }

    @Override
    public boolean isShowing() {
        return controlsVisible;
    }

    @Override
    public void hide() {

        if (!controlsVisible) {
            return;
        }
        if (anchorView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            }
        }

        topLayout.setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.INVISIBLE);
        controlsVisible = false;

        if (soundSeekBarLayout != null) {
            soundSeekBarLayout.setVisibility(View.GONE);
        }

        controlHandler.removeMessages(2);
        soundPanelShown = false;
    }

    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }
        if (seekBar != null && !seekLocked) {
            seekBar.setEnabled(enabled);
        }
        updatePlayEnabled();
        super.setEnabled(enabled);
    }

    public interface ReturnListener {
        void onReturn();
    }

    public interface NextTaskListener {
        void onNextTask();
    }

    public interface ReplayListener {
        void onReplay();
    }

    public void setOnReturnListener(ReturnListener listener) {
        returnListener = listener;
    }

    public boolean getIsLearn() {
        return isLearn;
    }

    public void setOnNextTaskListener(NextTaskListener listener) {
        nextTaskListener = listener;
    }

    public void setOnReplayListener(ReplayListener listener) {
        replayListener = listener;
    }

    public void setVideoTitle(String text) {
        taskTitleText.setText(text);
    }

    /**
     * Showing the overlay starts a 3 s countdown, hides the tip and the bars, and then locks them
     * so taps and keys cannot bring them back. Closing it unlocks the bars but does not cancel the
     * countdown.
     */
    public void showFinish(boolean show) {
        if (show) {
            finishLayout.setVisibility(VISIBLE);
            startCountdown(3); //默认3s
            showTips(false);
            hide();
            controlsLocked = true;
        } else {
            finishLayout.setVisibility(GONE);
            controlsLocked = false;
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 184 dp at density 2.75 gives 506 + 0.5, which
     * truncates to 506.
     */
    public static int dipToPx(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Clears all three message types, which stops polling and auto-hide, but it does not cancel
     * the finish countdown.
     */
    public void stopTimers() {
        controlHandler.removeMessages(1);
        controlHandler.removeMessages(2);
        tipsHandler.removeMessages(5);
    }

    /**
     * Returns the value last sampled by the tipsHandler, not a fresh read from the player.
     */
    public long getCurrentPosition() {
        return currentPosition;
    }

    public boolean isUserSeeking() {
        return userSeeking;
    }

    /**
     * Removing first keeps a single self-posting chain.
     */
    public void startTipsUpdates() {
        tipsHandler.removeMessages(5);
        tipsHandler.sendEmptyMessage(5);
    }

    /**
     * Each message 5 samples the position and posts the next one 5 s later. The chain stops, and
     * startTipsUpdates must restart it, once a message finds no player. It compares against the
     * duration cached by syncProgress, so it stays quiet until progress polling has run, and it
     * only ever shows the tip.
     */
    private Handler tipsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (mediaPlayer != null) {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        Message newMsg = obtainMessage(5);
                        sendMessageDelayed(newMsg, 5000);
                        // 控制视频快结束时，底下的布局是否出现
                        // 当视频剩余5秒时，显示布局
                        if (duration > 0 && !tipsSuppressed && duration - currentPosition <= 5000 && tipsLayout != null && hasHomework) {
                            tipsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public long getDuration() {
        return this.duration;
    }

    /**
     * One-way, since nothing in this class clears the flag.
     */
    public void suppressTips() {
        this.tipsSuppressed = true;
    }

    /**
     * Does not set seekLocked, so a later setEnabled(true) enables the bar again.
     */
    public void disableSeekBar() {
        if (seekBar != null) {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Hiding the error view restarts progress polling at once.
     */
    public void setErrorViewShow(boolean show) {
        errorShown = show;
        if (errorShown) {
            controlHandler.removeMessages(2);
        } else {
            controlHandler.sendEmptyMessage(2);
        }
    }

    public void setmHasHomeWork(boolean bool) {
        hasHomework = bool;
    }

    /**
     * start is in seconds. Each tick shows (ms + 35) / 1000, so 2965 ms shows 3 and 1995 ms shows
     * 2. When the timer ends, the next-task listener runs before the label is set to "0".
     */
    public void startCountdown(long start) {
        isLearn = false;
        countDownTimer = new CountDownTimer(start * 1000, 970) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(new StringBuilder("").append((millisUntilFinished + 35) / 1000));
            }

            @Override
            public void onFinish() {
                // 指定延时后，直接下一节课
                if (nextTaskListener != null) {
                    nextTaskListener.onNextTask();
                }
                timerText.setText("0");
            }
        }.start();
    }

    /**
     * Restores isLearn even when no timer was started.
     */
    public void cancelCountdown() {
        isLearn = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void setIsHideTop(boolean isHide) {
        this.isHideTop = isHide;
    }

    /**
     * Reveals the scale button and adds 50 dp to the volume panel's right margin. Each call adds
     * the margin again.
     */
    public void setOnScaleClickListener(OnClickListener clickListener) {
        scaleButton.setVisibility(VISIBLE);
        scaleClickListener = clickListener;
        RelativeLayout.LayoutParams soundSeekBarParams = (RelativeLayout.LayoutParams) soundSeekBarLayout
                .getLayoutParams();
        soundSeekBarParams.rightMargin += (int) (context.getResources().getDisplayMetrics().density * 50);
        soundSeekBarLayout.setLayoutParams(soundSeekBarParams);
    }

    /**
     * false selects the enlarge icon and true selects the shrink icon.
     */
    public void setScaleView(boolean isMin) {
        if (!isMin) {
            scaleButton.setImageResource(R.drawable.bg_btn_video_big);
        } else {
            scaleButton.setImageResource(R.drawable.bg_btn_video_small);
        }
    }

    /**
     * Read only by setCenterVisible, so it takes effect on the next show request.
     */
    public void setCenterEnabled(boolean isEnable) {
        centerEnabled = isEnable;
    }

    public interface VideoStateListener {
        void onVideoStateChanged(int videoState);
    }

    /**
     * Notified by togglePlayPause with 0 on pause and 1 on start.
     */
    public void setOnVideoStateChangeListener(VideoStateListener videoStateChangeListener) {
        this.videoStateListener = videoStateChangeListener;
    }
}

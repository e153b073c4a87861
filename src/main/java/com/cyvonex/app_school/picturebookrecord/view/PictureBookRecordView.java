/*
 * Builds one page of a picture-book follow-read recording screen from a layout, caches its child
 * views in fields, and exposes methods that a controller calls to attach click listeners and
 * switch states. showLoading, showContent and showNetError each make exactly one of the loading,
 * error and content layers visible. Recording calls are passed on to RecordButton, and
 * startRecording also sets the flag that hasRecorded reads. The start and end tips share one
 * repeating bounce animation, and both are suppressed once hideTip has stored the guide preference
 * as true.
 */
package com.cyvonex.app_school.picturebookrecord.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.homework.ui.AudioPlayImage;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.util.prefs.SpConfigItem;
import com.cyvonex.app_school.util.prefs.SpHelper;

public class PictureBookRecordView extends FrameLayout {

    public PictureBookRecordView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Runs from the constructor and must finish before any public method is used, because every
     * setter dereferences the fields assigned here.
     */
    private void initView(Context context) {
        // Uses this view as the root, so the layout's children attach directly under this
        // FrameLayout.
        inflate(context,R.layout.layout_pager_record_picture_book, this);
        playAudioLayout = findViewById(R.id.layoutPlayAudio);
        followReadAudioImage = (AudioPlayImage) findViewById(R.id.follow_read_audio_image);
        replayButton = (AudioPlayImage) findViewById(R.id.btnReplay);
        replayLayout = findViewById(R.id.layoutReplay);
        refText = (TextView) findViewById(R.id.txtRef);
        errorNetLayout = findViewById(R.id.error_net_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        pageImage = (ImageView) findViewById(R.id.ivImage);
        typeText = (TextView) findViewById(R.id.txt_type);
        recordLayout = findViewById(R.id.rlRecord);
        recordButton= (RecordButton) findViewById(R.id.record_button);
        // Gives each AudioPlayImage its idle drawable and its animation-list drawable.
        followReadAudioImage.setImageResources(R.drawable.repeat_normal, R.drawable.audio_repeat_animation_list);
        replayButton.setImageResources(R.drawable.replay_3, R.drawable.replay_playing_animlist);
        showRefLayout = findViewById(R.id.layoutShowRef);
        tipLayout = findViewById(R.id.layoutTip);
        tipText = (TextView) findViewById(R.id.tvTip);
        zoomImage = (ImageView) findViewById(R.id.ivZoom);

        nextLayout = findViewById(R.id.layoutNext);
        nextText = (TextView) findViewById(R.id.tvNext);

        contentLayout = findViewById(R.id.layoutContent);
        AnimationSet set = new AnimationSet(false);
        // Moves the tip 15 pixels up and, with REVERSE and INFINITE repeat, bounces it back once
        // per second until clearAnimation is called.
        tipAnimation = new TranslateAnimation(0,0,0,-15);
        tipAnimation.setRepeatCount(Animation.INFINITE);
        tipAnimation.setRepeatMode(Animation.REVERSE);
        tipAnimation.setDuration(1000);

        showRefLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked on every tap, before the toggle.
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_book_click_text"));
                // Toggles on the reference text's current visibility: GONE counts as collapsed and
                // expands, and any other state, including INVISIBLE, collapses.
                if (refText.getVisibility() == View.GONE) {
                    expandRef();
                } else {
                    collapseRef();
                }
            }
        });
    }

    /**
     * Child views cached once by initView and not reassigned afterwards.
     */
    private View playAudioLayout;
    private AudioPlayImage followReadAudioImage;
    private AudioPlayImage replayButton;
    private View replayLayout;

    private View showRefLayout;
    private View recordLayout;
    private ImageView zoomImage;
    private TextView refText;
    private View nextLayout;
    private TextView nextText;
    private View tipLayout;
    private TextView tipText;
    private Animation tipAnimation;
    private View loadingLayout, errorNetLayout;

    private RecordButton recordButton;

    public void setOnAudioBtnClickListener(OnClickListener listener) {
        playAudioLayout.setOnClickListener(listener);
    }

    public void setOnRecordBtnClickListener(OnClickListener listener) {
        recordButton.setOnClickListener(listener);
    }

    public void setOnRepalyBtnClickListener(OnClickListener listener) {
        replayButton.setOnClickListener(listener);
    }

    public void setOnNetErrorClickListener(OnClickListener listener) {
        errorNetLayout.setOnClickListener(listener);
    }

    public void setTxtRef(String ref) {
        // Null is turned into an empty string before it is set.
        refText.setText(ref == null ? "" : ref);
    }

    private View contentLayout;

    /**
     * Content is made INVISIBLE rather than GONE, so it keeps its layout space while loading.
     */
    public void showLoading() {
        loadingLayout.setVisibility(VISIBLE);
        errorNetLayout.setVisibility(GONE);
        contentLayout.setVisibility(INVISIBLE);
    }

    public void showContent() {
        errorNetLayout.setVisibility(GONE);
        loadingLayout.setVisibility(GONE);
        contentLayout.setVisibility(VISIBLE);
    }

    /**
     * As with loading, the content keeps its space, so showContent can reveal it without a
     * relayout.
     */
    public void showNetError() {
        errorNetLayout.setVisibility(VISIBLE);
        loadingLayout.setVisibility(GONE);
        contentLayout.setVisibility(INVISIBLE);
    }

    private ImageView pageImage;

    public void setPageImg(Drawable drawable) {
        pageImage.setImageDrawable(drawable);
    }

    public void startFollowAudio() {
        followReadAudioImage.startAnimation();
    }

    public void stopFollowAudio() {
        followReadAudioImage.stopAnimation();
    }

    public void showReplay() {
        replayLayout.setVisibility(VISIBLE);
    }

    public void showNext(String text) {
        nextText.setText(text);
        nextLayout.setVisibility(VISIBLE);
    }

    public void setOnNextBtnClickListener(OnClickListener listener) {
        nextLayout.setOnClickListener(listener);
    }

    public void startReplayAnimation() {
        replayButton.startAnimation();
    }

    public void stopReplayAnimation() {
        replayButton.stopAnimation();
    }

    public void updateSoundIntensity(int level) {
        recordButton.setSoundIntensity(level);
    }

    /**
     * Set only by startRecording and never reset in this class, so after the first recording
     * hasRecorded stays true for the life of the view.
     */
    private boolean recordStarted = false;

    public void startRecording(long duration) {
        recordStarted = true;
        recordButton.startRecording(duration);
    }

    public void stopRecordAnimation() {
        recordButton.stopRecording();
    }

    /**
     * Only shows RecordButton's waiting state; it does not set the flag that hasRecorded reads.
     */
    public void startRecordAnimation() {
        recordButton.showWaiting();
    }

    public void hideRecordLayout() {
        recordLayout.setVisibility(GONE);
    }

    /**
     * Reads the guide flag on each call; once hideTip has stored true, the tip is cleared and
     * hidden instead of shown.
     */
    public void showStartTip() {

        AppPreferences appPrefs = AppPreferences.getInstance(BaseApplication.getInstance());
        SpConfigItem guideItem = appPrefs.followReadRecordGuide;
        if(SpHelper.getBoolean(guideItem)){
            tipLayout.clearAnimation();
            tipLayout.setVisibility(GONE);
            return;
        }

        tipLayout.setVisibility(VISIBLE);
        tipText.setText("点击开始录音");
        // Reuses the shared bounce animation; starting it again restarts it from the beginning.
        tipLayout.startAnimation(tipAnimation);
    }

    /**
     * Same guard and animation as showStartTip, differing only in the tip text.
     */
    public void showEndTip() {
        AppPreferences appPrefs = AppPreferences.getInstance(BaseApplication.getInstance());
        SpConfigItem guideItem = appPrefs.followReadRecordGuide;
        if(SpHelper.getBoolean(guideItem)){
            tipLayout.clearAnimation();
            tipLayout.setVisibility(GONE);
            return;
        }
        tipLayout.setVisibility(VISIBLE);
        tipText.setText("再次点击结束");
        tipLayout.startAnimation(tipAnimation);
    }

    /**
     * Marks the guide as seen the first time it is called, so every later showStartTip or
     * showEndTip hides the tip; the write is skipped when the flag is already true.
     */
    public void hideTip() {
        AppPreferences appPrefs = AppPreferences.getInstance(BaseApplication.getInstance());
        SpConfigItem guideItem = appPrefs.followReadRecordGuide;
        if(!SpHelper.getBoolean(guideItem)){
            SpHelper.putBoolean2(guideItem, true);
        }
        tipLayout.clearAnimation();
        // Uses INVISIBLE, unlike the GONE in the guard branches, so the tip area keeps its space
        // here.
        tipLayout.setVisibility(INVISIBLE);
    }

    /**
     * Paired with expandRef: both switch the zoom icon and the backgrounds of the show-reference
     * and play-audio layouts together, so they match the text's visibility.
     */
    public void collapseRef() {
        refText.setVisibility(GONE);
        zoomImage.setImageResource(R.drawable.zoomin);
        showRefLayout.setBackgroundResource(R.drawable.bg_zoomin);
        playAudioLayout.setBackgroundResource(R.drawable.bg_zoomin);
    }

    public void expandRef() {
        refText.setVisibility(VISIBLE);
        zoomImage.setImageResource(R.drawable.zoomout);
        showRefLayout.setBackgroundResource(R.drawable.bg_zoomout);
        playAudioLayout.setBackgroundResource(R.drawable.bg_zoomout);
    }

    public boolean hasRecorded(){
        return recordStarted;
    }

    private TextView typeText;

    /**
     * true selects the evaluation tag text and background, false the recording tag.
     */
    public void setRecordType(boolean isEvaluate) {
        if(isEvaluate) {
            typeText.setText("测评");
            typeText.setBackgroundResource(R.drawable.bg_evaluate_tag);
        } else {
            typeText.setText("录制");
            typeText.setBackgroundResource(R.drawable.bg_record_tag);
        }
    }
}

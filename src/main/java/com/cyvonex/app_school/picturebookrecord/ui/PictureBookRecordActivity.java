/*
 * Runs the picture-book reading and recording flow. It loads a book through the presenter, builds
 * one PictureBookRecordView per material page plus a single finish page, and lets the child play
 * the original audio, record, replay and move on page by page. The presenter reports back through
 * the RecordView methods, which switch the loading and error layouts, drive the recording and
 * playback animations, and report save results. The fields state, exiting, paused and backAllowed
 * are shared by these callbacks and decide which toasts appear and which dialog back shows. Saving
 * from the finish page then either shares or opens a preview, depending on which button armed it.
 */
package com.cyvonex.app_school.picturebookrecord.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.picturebookrecord.contract.RecordView;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;
import com.cyvonex.app_school.picturebookrecord.presenter.PictureBookRecordPresenter;
import com.cyvonex.app_school.picturebookrecord.view.EvaluateFinishView;
import com.cyvonex.app_school.picturebookrecord.view.PictureBookRecordView;
import com.cyvonex.app_school.picturebookrecord.view.RecordFinishView;
import com.cyvonex.app_school.picturebookrecord.view.RecordViewPager;
import com.cyvonex.app_school.share.ShareCallback;
import com.cyvonex.app_school.share.ShareTarget;
import com.cyvonex.app_school.share.ShareUtils;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.dialog.DialogClickCallback;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.permission.PermissionHelper;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.config.Logger;
import com.cyvonex.sensors.SensorsDataUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ARouter opens this screen at this path, and the companion Autowired class fills lessonId,
 * recordTag and isLastEvaluate from the intent extras.
 */
@Route(path = "/picbook/record")
public class PictureBookRecordActivity extends BaseActivity implements View.OnClickListener, RecordView {
    /**
     * Created in onCreate and set to null in onDestroy. Glide and dialog callbacks that can fire
     * late check it for null; the click and pager listeners assume it is still set.
     */
    private PictureBookRecordPresenter presenter;
    private RecordViewPager viewPager;
    private View loadingLayout;
    private View errorNetLayout;
    private View errorServerLayout;
    private View invalidLayout;
    private ImageView backButton;
    private TextView titleView;
    private View titleLayout;
    private TextView pagePositionView;
    private RecordFinishView endView;
    private EvaluateFinishView evaluateEndView;
    /**
     * Holds the material pages followed by exactly one finish view. So size() - 1 is both the
     * number of readable pages and the index of the finish page.
     */
    private List<View> pageViews;
    private Dialog loadingDialog;

    /**
     * The page view at currentPosition, or null while the finish page is selected. The presenter
     * callbacks check for null before touching it.
     */
    private PictureBookRecordView currentRecordView;
    private AudioBookShareInfo shareInfo;
    private int currentPosition;
    /**
     * Kept so onPageSelected can collapse the reference text of the page being left.
     */
    private int previousPosition;

    /**
     * Besides the three values in the note, 3 is set after a successful share or an opened
     * preview. handleBack then finishes without a prompt or a tracking event.
     */
    private int state = 0; //0 待录制，1待保存， 2 待分享
    /**
     * True while a back-confirmation dialog is open. Each dialog's dismiss listener resets it.
     * Result toasts test it together with paused.
     */
    private boolean exiting = false;
    private boolean lastPageReported = false;
    private boolean paused = false;
    /**
     * Cleared when a save succeeds and the limit dialog opens, so that back then finishes at once.
     * showShareInfo sets it true again.
     */
    private boolean backAllowed = true;

    /** 绘本id */
    String lessonId;

    /** 录音类型，record，evaluate */
    String recordTag = "record";

    /**
     * Chooses between the two completion messages in the evaluate-mode back dialog.
     */
    boolean isLastEvaluate;

    public String tag = this.getClass().getSimpleName();

    /**
     * Order matters here: initViews must bind the layouts before showLoading3 changes them, and
     * the presenter must exist before loadBook calls back into showBookInfo or the error views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("Start activity", "Start activity PictureBookRecordActivity   onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        presenter = new PictureBookRecordPresenter(this,this);
        initViews();
        showLoading3();
        // The flag is true only for the exact tag "evaluate". Because equals is called on the
        // literal, a null recordTag counts as record mode rather than throwing.
        presenter.loadBook(lessonId,"evaluate".equals(recordTag));
        PageViewTracker.trackEnter("web_view_record_book_view");
    }

    private void initViews() {

        viewPager = (RecordViewPager) findViewById(R.id.vpRecord);
        errorNetLayout = findViewById(R.id.error_net_layout);
        errorServerLayout = findViewById(R.id.error_server_layout);
        loadingLayout = findViewById(R.id.loading_layout);
        backButton = (ImageView) findViewById(R.id.ivBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleLayout = findViewById(R.id.layoutTitle);
        pagePositionView = (TextView) findViewById(R.id.tvPagePosition);
        invalidLayout = findViewById(R.id.layoutInavlid);
        
        // Both error layouts act as retry buttons and reload the book in onClick.
        errorServerLayout.setOnClickListener(this);
        errorNetLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        Logger.debug(tag,"onPause");
        // paused suppresses result toasts while the activity is in the background, and stopAll
        // halts any audio the presenter is playing or recording.
        paused = true;
        super.onPause();
        // This exit and the enter in onResume use picbook_record_view, which is separate from the
        // event that onCreate sends once.
        PageViewTracker.trackExit("picbook_record_view");
        presenter.stopAll();
    }

    @Override
    protected  void onResume() {
        super.onResume();
        PageViewTracker.trackEnter("picbook_record_view");
        paused = false;
    }

    @Override
    protected void onDestroy() {
        // The presenter is released and then nulled, so Glide or dialog callbacks that arrive
        // later skip it. The loading dialog is dismissed before super so that it does not outlive
        // the activity.
        presenter.release();
        presenter = null;
        hideLoadingDialog();
        super.onDestroy();
    }

    /**
     * Shows only the loading layout. It is used at start-up and before each retry.
     */
    public void showLoading3() {
        loadingLayout.setVisibility(View.VISIBLE);
        errorNetLayout.setVisibility(View.GONE);
        errorServerLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the network-error layout and hides the loading and server-error layouts. Tapping the
     * shown layout retries the load.
     */
    @Override
    public void playBookAudio() {
        loadingLayout.setVisibility(View.GONE);
        errorNetLayout.setVisibility(View.VISIBLE);
        errorServerLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the server-error layout and hides the other two. Its click retries the load the same
     * way.
     */
    @Override
    public void pauseBookAudio() {
        loadingLayout.setVisibility(View.GONE);
        errorNetLayout.setVisibility(View.GONE);
        errorServerLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showBookInfo(PicBookInfo info) {
        loadingLayout.setVisibility(View.GONE);
        errorNetLayout.setVisibility(View.GONE);
        errorServerLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        // The pager is built only in evaluate mode or when the book allows recording. Otherwise
        // checkCanRecord has already opened the limit dialog, and the pager stays visible but has
        // no adapter.
        if("evaluate".equals(recordTag) || checkCanRecord(info)) {
            pageViews = new ArrayList<>();
            // Every material page gets the same four shared listeners, which act on whichever page
            // is current through currentPosition and the presenter.
            for(int i = 0; i < info.getMaterials().size(); i++) {
                PicBookInfo.PicBookMaterials book = info.getMaterials().get(i);
                PictureBookRecordView pageView = new PictureBookRecordView(this);
                pageViews.add(pageView);

                pageView.setOnAudioBtnClickListener(audioClickListener);
                pageView.setOnRecordBtnClickListener(recordClickListener);
                pageView.setOnRepalyBtnClickListener(replayClickListener);
                pageView.setOnNextBtnClickListener(nextClickListener);

                pageView.setTxtRef(book.getContent());
                pageView.setRecordType("evaluate".equals(recordTag));

                // Images load asynchronously. Autoplay of the original audio starts from the load
                // callback, not from here.
                loadPage(i, book.getImage_url(), pageView);
            }

            // The finish view's type follows the mode, and both of its buttons route to the same
            // save handlers.
            if("evaluate".equals(recordTag)) {
                evaluateEndView = new EvaluateFinishView(this);
                pageViews.add(evaluateEndView);
                evaluateEndView.setOnSaveAndShareBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSaveAndShare();
                    }
                });
                evaluateEndView.setOnSaveAndPreviewBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSaveAndPreview();
                    }
                });
            } else {
                endView = new RecordFinishView(this);
                pageViews.add(endView);
                endView.setOnSaveAndShareBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSaveAndShare();
                    }
                });
                endView.setOnSaveAndPreviewBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSaveAndPreview();
                    }
                });
            }

            // The ad lands on whichever finish view was just built.
            loadAd();

            titleView.setText(info.getName());
            // The finish page is left out of the count. With 5 materials, pageViews holds 6 views
            // and the label reads (1/5).
            pagePositionView.setText(" （1/" + (pageViews.size() -1)  + "）");
            currentPosition = 0;
            // This requires at least one material, since index 0 must be a record page for the
            // cast.
            currentRecordView = (PictureBookRecordView) pageViews.get(0);
            RecordPageAdapter adapter = new RecordPageAdapter(pageViews);
            viewPager.setAdapter(adapter);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    previousPosition = currentPosition;
                    currentPosition = position;
                    // The presenter is told the new index so that its audio and recording calls
                    // act on this page.
                    presenter.setPageIndex(position);
                    if(pageViews.get(position) instanceof PictureBookRecordView) {
                        currentRecordView = (PictureBookRecordView) pageViews.get(position);
                    } else {
                        currentRecordView = null;
                    }
                    // The scroll policy is recomputed only for record pages, so the finish page
                    // keeps whatever policy the last record page set.
                    if (currentPosition < pageViews.size() -1) {
                        updateScrollPolicy();
                    }
                    // Landing on the finish page marks state 1 (unsaved) and fills in the evaluate
                    // score. Any other page resets state to 0.
                    if(position >= pageViews.size() -1) {
                        pagePositionView.setVisibility(View.GONE);
                        updateScore();
                        state = 1;
                    } else {
                        titleLayout.setVisibility(View.VISIBLE);
                        pagePositionView.setVisibility(View.VISIBLE);
                        pagePositionView.setText(" （" + (position + 1) + "/" + (pageViews.size() -1)  + "）");
                        state = 0;
                    }

                    // previousPosition equals currentPosition when the same page is selected
                    // again, and then nothing is collapsed.
                    if(previousPosition != currentPosition) {
                        final View view = pageViews.get(previousPosition);
                        if(view instanceof PictureBookRecordView) {
                            ((PictureBookRecordView)view).collapseRef();
                        }
                    }

                    // When the presenter has no content, the record controls are hidden and only
                    // the next button remains.
                    if (!presenter.hasContent()) {
                        updateNextButtonText();
                        if(currentRecordView != null) {
                            currentRecordView.hideRecordLayout();
                        }
                    }

                    // lastPageReported makes the success-page event fire only once per activity,
                    // even if the child swipes back and forth.
                    if (position == pageViews.size() - 1 && !lastPageReported) {
                        lastPageReported = true;
                        PageViewTracker.trackEnter("record_book_success_view");
                    }

                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    // Dragging stops any playback and hides the swipe tip. When the pager settles
                    // on a record page, it replays the child's recording if one exists, or else
                    // plays the original audio once that page's image has loaded.
                    if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                        presenter.pausePlayback();
                        presenter.stopPlayback();
                        hideTip();
                    } else if (i == ViewPager.SCROLL_STATE_IDLE) {
                        if (currentPosition < pageViews.size() - 1) {
                            if (presenter.hasAudio()) {
                                presenter.playRecording();
                            } else if (presenter.isImageLoaded(currentPosition)) {
                                presenter.playOriginalAudio();
                            }
                        }
                    }
                }
            });

            viewPager.setOnPageSrollListener(new RecordViewPager.ScrollListener(){
                @Override
                public void onSlide(RecordViewPager.ScrollDirection scrollDirection, float v) {
                    Logger.debug(tag, "onPageScoll: " + scrollDirection);
                    // The tip appears for a RIGHT slide with an offset below -100, but only when
                    // the page has no audio and nothing is being recorded, which is the case
                    // updateScrollPolicy blocks.
                    if (!presenter.hasAudio() && scrollDirection == RecordViewPager.ScrollDirection.RIGHT && v < -100 && !presenter.isRecording()) {
                        showTip();
                    }
                }
            });
            // The first page is set up by hand because the pager does not call onPageSelected for
            // the item it starts on.
            updateScrollPolicy();
            currentRecordView.showStartTip();
            if (!presenter.hasContent()) {
                updateNextButtonText();
                if(currentRecordView != null) {
                    currentRecordView.hideRecordLayout();
                }
            }
        }

    }

    @Override
    public void showMessage(String msg) {
        // Whatever the message, dismissing the dialog returns result code 1 with isCanEvaluate set
        // to false and closes the screen.
        DialogHelper.showTypedDialog(this, com.cyvonex.app_school.R.drawable.bg_dialog_nice, "", msg, "确定", new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface paramDialogInterface) {
                Intent i = new Intent();
                i.putExtra("isCanEvaluate", false);
                PictureBookRecordActivity.this.setResult(1, i);
                finish();
            }
        });
    }

    /**
     * This has a side effect: when the book cannot be recorded, it opens the limit dialog with
     * limitReached false, whose buttons then finish the activity.
     */
    private boolean checkCanRecord(PicBookInfo info) {
        boolean result = true;
        if (!info.getCan_record()) {
            result = false;
            showRecordLimitDialog(false);
        }
        return result;
    }

    /**
     * removeCallbacks restarts the timer, so repeated blocked swipes keep the tip visible until
     * 1000 ms after the last one.
     */
    private void showTip(){
        invalidLayout.setVisibility(View.VISIBLE);
        invalidLayout.removeCallbacks(hideTipRunnable);
        invalidLayout.postDelayed(hideTipRunnable, 1000);
    }

    private void hideTip() {
        invalidLayout.setVisibility(View.GONE);
    }

    /**
     * Loads one page image with Glide into a target that wraps the page view. On success it shows
     * the image and marks it loaded in the presenter; on failure it shows a retry view that calls
     * loadPage again with the same arguments.
     */
    private void loadPage(final int position, final String imageUrl, final PictureBookRecordView pageView){
        pageView.showLoading();
        Glide.with(this).load(imageUrl).into(new ViewTarget<PictureBookRecordView, GlideDrawable>(pageView) {

            @Override
            public void onResourceReady(GlideDrawable bitmap, GlideAnimation<? super GlideDrawable> transition) {
                pageView.showContent();
                pageView.setPageImg(bitmap);
                // The presenter can already be null if the image arrives after onDestroy.
                if(presenter != null) {
                    presenter.markImageLoaded(position);
                }

                // On the first page, a permission check result of 1 opens the microphone dialog
                // instead of autoplaying.
                if ( (position == 0) && (PermissionHelper.checkPermission(PictureBookRecordActivity.this, PermissionHelper.recordAudioPermission) == 1)) {
                    showNetworkError();
                } else {
                    // Only the page currently selected autoplays, so images that finish loading
                    // for other pages stay silent.
                    if(position == currentPosition && presenter != null) {
                        presenter.playOriginalAudio();
                    }
                }
            }

            @Override
            public void onLoadFailed(Exception exception, Drawable drawable) {
                pageView.showNetError();
                pageView.setOnNetErrorClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pageView.showLoading();
                        loadPage(position, imageUrl, pageView);
                    }
                });
            }
        });
    }

    @Override
    public void showNetworkError() {
        DialogHelper.showTwoButtonDialog(PictureBookRecordActivity.this,
                "\"小恐龙英语\"想访问您的麦克风",
                "好" ,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.requestPermission(PictureBookRecordActivity.this, "android.permission.RECORD_AUDIO");
                    }
                },
                "不允许" ,
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPermissionDeniedNotice();
                    }
                },
                new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    private void showPermissionDeniedNotice() {
        // Informs the user only; dismissing it changes no state.
        DialogHelper.showDismissableDialog(PictureBookRecordActivity.this, null,
                getString(R.string.record_audio_permission_notice),
                "知道了",
                new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Only the evaluate finish view shows a score, taken from the presenter's average over the
     * pages.
     */
    private void updateScore() {
        if ("evaluate".equals(recordTag)) {
            int score = presenter.averageScore();
            if(score == 0) {
                score = 100; // 0分显示为100分
            }
            evaluateEndView.setScore(String.valueOf(score));
        }
    }

    /**
     * A non-negative duration means recording started: the page's recording UI runs, and if the
     * page was already recorded a re-record click is logged. A negative duration only stops the
     * animation. In both cases both swipe directions stay locked until showPage or
     * setRecordEnabled unlocks them.
     */
    @Override
    public void showDuration(long duration) {
        hideLoadingDialog();
        if(currentRecordView != null) {
            if(duration >= 0) {
                currentRecordView.startRecording(duration);
                if(currentRecordView.hasRecorded()) {
                    ClickTracker.track(new ClickTracker.ClickEvent("school_app_book_rerecord"));
                }
            } else {
                currentRecordView.stopRecordAnimation();
            }
            currentRecordView.hideTip();
        }
        viewPager.setCanScrollToRight(false);
        viewPager.setCanScrollToLeft(false);
        Logger.debug(tag, "durationtime: " + duration);
    }

    /**
     * The level is passed straight to the page's sound-intensity display while recording.
     */
    @Override
    public void showScore(int level) {
        if(currentRecordView != null) {
            currentRecordView.updateSoundIntensity(level);
        }
    }

    /**
     * Handles an accepted recording: it resets the record controls, shows replay and next when
     * audio now exists, and unlocks swiping. Unless the user is leaving or the activity is paused,
     * it then compares level with presenter.scoreThreshold. For example, if the threshold were 60,
     * a level of 45 asks for a re-record and 60 plays the recording back.
     */
    @Override
    public void showPage(int level) {
        if(currentRecordView != null) {
            currentRecordView.startRecordAnimation();
            currentRecordView.showEndTip();

            if(presenter.hasAudio()) {
                currentRecordView.showReplay();
                updateNextButtonText();
            }
            hideLoadingDialog();
        }

        Logger.debug(tag, "level:  " + level);
        viewPager.setCanScrollToLeft(true);
        updateScrollPolicy();

        if(!exiting && !paused) {
            if(level < presenter.scoreThreshold) {
                ToastUtil.showCentered(this, "听不懂你说的什么，请重新录制～");
            } else {
                presenter.playRecording();
            }
        }
    }

    /**
     * The last record page sits at size() - 2. With 6 views, positions 0 to 3 show 下一页 and
     * position 4 shows 完成.
     */
    private void updateNextButtonText(){
        String nextText = (currentPosition < pageViews.size() - 2) ? "下一页" : "完成";
        if(currentRecordView != null) {
            currentRecordView.showNext(nextText);
        }
    }

    /**
     * Handles a rejected recording. It resets controls and scrolling as showPage does, then toasts
     * "too short" when inavlid is true and "not understood" otherwise.
     */
    @Override
    public void setRecordEnabled(boolean inavlid) {
        hideLoadingDialog();
        if(currentRecordView != null) {
            currentRecordView.startRecordAnimation();
            currentRecordView.showEndTip();
        }
        viewPager.setCanScrollToLeft(true);
        updateScrollPolicy();
        hideLoadingDialog();
        if(!exiting || !paused) {
            if (inavlid) {
                ToastUtil.showCentered(this, "录音时间太短，请重新录制～");
            } else {
                ToastUtil.showCentered(this, "听不懂你说的什么，请重新录制～");
            }
        }
    }

    @Override
    public void startRecording() {
        showLoadingDialog();
    }

    @Override
    public void stopRecording() {
        if(currentRecordView != null) {
            currentRecordView.startFollowAudio();
        }
    }

    @Override
    public void showAudioPlaying() {
        stopRecording();
    }

    @Override
    public void showUploading() {
        showFinish();
    }

    @Override
    public void openShare() {
        Logger.debug(tag, "onAudioPlayFailed");
        if(currentRecordView != null) {
            currentRecordView.stopFollowAudio();
        }
        if(!exiting || !paused) {
            ToastUtil.showCentered(PictureBookRecordActivity.this, getResources().getString(com.cyvonex.app_school.R.string.voice_error_tip));
        }
    }

    @Override
    public void openPreview() {
        Logger.debug(tag, "onAudioPlayFinished");
        if(currentRecordView != null) {
            currentRecordView.stopFollowAudio();
        }
    }

    @Override
    public void closeRecord() {
        Logger.debug(tag, "onAudioPlayStoped");
        if(currentRecordView != null) {
            currentRecordView.stopFollowAudio();
        }
    }

    @Override
    public void hideLoading() {
        if(currentRecordView != null) {
            currentRecordView.startReplayAnimation();
        }
    }

    @Override
    public void showPlayButton() {
        if(currentRecordView != null) {
            currentRecordView.stopReplayAnimation();
        }
    }

    @Override
    public void showLoading(){
        if(currentRecordView != null) {
            currentRecordView.stopReplayAnimation();
        }
        if(!exiting || !paused) {
            ToastUtil.showCentered(this, "播放失败");
        }
    }

    @Override
    public void showFinish(){
        showLoadingDialog();

    }

    /**
     * The dialog is created on first use and reused afterwards, so repeated calls never stack
     * several dialogs.
     */
    private void showLoadingDialog() {
        if(loadingDialog == null) {
            loadingDialog = DialogHelper.showLoadingDialog(this);
        } else {
            if(!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    private void hideLoadingDialog(){
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showShareInfo(AudioBookShareInfo shareInfo) {
        Intent intent = new Intent("com.cyvonex.app_school.learResultReciever");
        intent.putExtra("bookId", lessonId);
        intent.putExtra("type", "evaluate".equals(recordTag)?3:2);
        this.sendBroadcast(intent);
        backAllowed = true;
        state = 2;
        viewPager.setCanScrollToLeft(false);
        this.shareInfo = shareInfo;
        hideLoadingDialog();
        if(sharePending) {
            if(!exiting || !paused) {
                ToastUtil.showCentered(this, "您的有声书保存成功～");
            }
            share();
        } else if(previewPending) {
            openPreview2();
        }
    }

    /**
     * Does nothing until share info exists. A successful share sets state 3 and reports the target
     * to the presenter. Start, success and error each send a tracking event named per platform,
     * and targets outside the four listed send none.
     */
    private void share(){
        if(shareInfo != null) {
            ShareUtils.create(this).showShareDialog(this, shareInfo.getTitle(), shareInfo.getDescription(), shareInfo.getThumbnail(),
                    shareInfo.getLink(), new ShareCallback() {
                @Override
                public void onShareSuccess(ShareTarget target) {
                    PictureBookRecordActivity.this.state = 3;
                    presenter.shareTo(target);
                    String trigger = null;
                    switch(target) {
                        case WECHAT:
                            trigger = "school_app_bookshare_weixinsuccess";
                            break;
                        case WECHAT_TIMELINE:
                            trigger = "school_app_bookshare_pengyouquansuccess";
                            break;
                        case QQ:
                            trigger = "school_app_bookshare_qqsuccess";
                            break;
                        case QQ_ZONE:
                            trigger = "school_app_bookshare_qzonesuccess";
                            break;
                        default:
                    }
                    if (trigger != null) TriggerTracker.track(new TriggerTracker.TriggerEvent(trigger));
                }

                @Override
                public void onShareError(ShareTarget target, int code, String message) {
                    String trigger = null;
                    switch(target){
                        case WECHAT:
                            trigger = "school_app_bookshare_weixinfailure";
                            break;
                        case WECHAT_TIMELINE:
                            trigger = "school_app_bookshare_pengyouquanfailure";
                            break;
                        case QQ:
                            trigger = "school_app_bookshare_qqfailure";
                            break;
                        case QQ_ZONE:
                            trigger = "school_app_bookshare_qzonefailure";
                            break;
                        default:
                    }
                    if(trigger != null) TriggerTracker.track(new TriggerTracker.TriggerEvent(trigger));
                }

                @Override
                public void onShareCancel(ShareTarget target) {

                }

                @Override
                public void onShareStart(ShareTarget target) {
                    String trigger = null;
                    switch(target){
                        case WECHAT:
                            trigger = "school_app_share_weixin";
                            break;
                        case WECHAT_TIMELINE:
                            trigger = "school_app_share_pengyouquan";
                            break;
                        case QQ:
                            trigger = "school_app_share_qq";
                            break;
                        case QQ_ZONE:
                            trigger = "school_app_share_qzone";
                            break;
                        default:
                    }
                    if(trigger != null) ClickTracker.track(new ClickTracker.ClickEvent(trigger));
                }
            });
        }
    }

    @Override
    public void setPlaying(boolean success){
        hideLoadingDialog();
        if(success) {
            backAllowed = false;
            showRecordLimitDialog(true);
        } else {
            if(!exiting || !paused) {
                ToastUtil.showCentered(this, "有声书保存失败了，请重试～");
            }
        }
    }

    @Override
    public void showPageIndex(final int index) {
        DialogHelper.showDialogWithCallback(this, "", getString(R.string.str_mobile_net_tip_for_record),
                getString(R.string.video_cancel), getString(R.string.video_quit),
                new DialogClickCallback(){
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        finish();
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(presenter != null) {
                            presenter.setIgnoreNetwork(true);
                            if( index == 0) {
                                presenter.playOriginalAudio();
                            } else if (index == 1) {
                                presenter.toggleRecording();
                            } else if (index == 2){
                                presenter.submitRecords();
                            }
                        }
                    }

                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * A field rather than a captured value, so a later call changes what an already open limit
     * dialog's buttons see.
     */
    private boolean limitReached = false;

    /**
     * Both buttons finish the activity only when limitReached is false. The second button first
     * opens the book's record list, passing the id along with the cover and title from the
     * presenter's book info.
     */
    private void showRecordLimitDialog(boolean limitReached) {
        this.limitReached = limitReached;
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(!PictureBookRecordActivity.this.limitReached) {
                    PictureBookRecordActivity.this.finish();
                }
            }
        };

        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String coverUrl = presenter.getPicBookInfo().getCover_url();
                String bookTitle = presenter.getPicBookInfo().getName();
                RouterManager.getInstance().buildPostcard("/user/recordList/oneRecordBook")
                        .withString("bookId",lessonId)
                        .withString("coverUrl", coverUrl)
                        .withString("bookTitle", bookTitle)
                        .navigation();
                if(!PictureBookRecordActivity.this.limitReached) {
                    PictureBookRecordActivity.this.finish();
                }
            }
        };

        DialogHelper.showTwoButtonDialog(this, getString(R.string.record_limit_dialog_msg),
                getString(R.string.record_limit_dialog_quite), listener1,
                getString(R.string.record_limit_dialog_goto_delete),
                listener2, null);
    }

    /**
     * A forward swipe is blocked only when the page has content but no audio. Pages without
     * content, or with a recording, can move on.
     */
    private void updateScrollPolicy(){
        if(!presenter.hasAudio() && presenter.hasContent()) {
            viewPager.setCanScrollToRight(false);
        } else {
            viewPager.setCanScrollToRight(true);
        }
    }

    /**
     * If backAllowed is false, the screen just finishes. Otherwise it marks exiting and logs a
     * go-back event for any state but 3, with status recording, unsaved or unshared. It then shows
     * the confirmation for state 1, 0 or 2; state 3 or any other value finishes directly.
     */
    private void handleBack() {
        if(!backAllowed) {
            finish();
        } else {
            exiting = true;
            String recordStatus = null;
            if( state == 0 ) {
                recordStatus = "recording";
            } else if (state == 1) {
                recordStatus = "unsaved";
            } else if (state == 2) {
                recordStatus = "unshared";
            }
            if (state != 3) {
                JSONObject prop = new JSONObject();
                try {
                    prop.put("book_record_status", recordStatus);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SensorsDataUtils.trackEvent(BaseApplication.getInstance(),"school_app_record_goback", prop);
            }
            if(state == 1) {
                DialogHelper.showTwoButtonDialog(this,
                        getResources().getString(com.cyvonex.app_school.R.string.record_save),
                        getResources().getString(com.cyvonex.app_school.R.string.video_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        },
                        getResources().getString(com.cyvonex.app_school.R.string.video_quit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Resetting exiting on dismiss lets later result toasts show again
                                // if the user stays.
                                exiting = false;
                            }
                        });

            } else if(state == 0) {
                // The message depends on mode, and in evaluate mode also on isLastEvaluate.
                String msg = "evaluate".equals(recordTag)
                        ?(isLastEvaluate?getResources().getString(com.cyvonex.app_school.R.string.evaluate_compelte_2):getResources().getString(com.cyvonex.app_school.R.string.evaluate_compelte)):getResources().getString(com.cyvonex.app_school.R.string.record_compelte);
                DialogHelper.showTwoButtonDialog(this,
                        msg,
                        getResources().getString(com.cyvonex.app_school.R.string.video_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Staying resumes the original audio on a record page with no
                                // recording and a loaded image, because the back key and the back
                                // button both call stopAll before this dialog opens.
                                if(presenter != null && pageViews != null && currentPosition < pageViews.size() - 1) {
                                    if (!presenter.hasAudio() && presenter.isImageLoaded(currentPosition)) {
                                        presenter.playOriginalAudio();
                                    }
                                }
                            }
                        },
                        getResources().getString(com.cyvonex.app_school.R.string.video_quit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                exiting = false;
                            }
                        });
            } else if (state == 2) {
                DialogHelper.showTwoButtonDialog(this,
                        getResources().getString(com.cyvonex.app_school.R.string.record_share),
                        getResources().getString(com.cyvonex.app_school.R.string.video_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        },
                        getResources().getString(com.cyvonex.app_school.R.string.video_quit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                exiting = false;
                            }
                        });
            } else {
                finish();
            }
        }
    }

    /**
     * Kept in a field so showTip can cancel the pending instance before posting it again.
     */
    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            hideTip();
        }
    };

    private View.OnClickListener audioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Playing the original audio requires a network. The click is logged before playback
            // starts.
            if(!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                ToastUtil.showCentered(PictureBookRecordActivity.this, "网络错误，请连接后重试");
            } else {
                ClickTracker.track(new ClickTracker.ClickEvent("school_app_book_play_origin"));
                presenter.playOriginalAudio();
            }
        }
    };

    private View.OnClickListener recordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Taps are ignored on pages without content, and recording is toggled only when a
            // network is available.
            if(presenter.hasContent()) {
                if(!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    ToastUtil.showCentered(PictureBookRecordActivity.this, "网络错误，请连接后重试");
                } else {
                    presenter.toggleRecording();
                }
            }
        }
    };

    private View.OnClickListener replayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            presenter.playRecording();
            ClickTracker.track(new ClickTracker.ClickEvent("school_app_book_play_mine"));
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Ignored while recording. Otherwise playback stops and the pager moves one page,
            // which runs onPageSelected; from the last record page this lands on the finish page.
            if (!presenter.isRecording()) {
                presenter.pausePlayback();
                presenter.stopPlayback();
                viewPager.setCurrentItem(currentPosition + 1);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, not repeats. It stops all audio, runs handleBack,
        // and consumes the key so the system does not close the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            presenter.stopAll();
            handleBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Each finish-page save handler sets one of these flags and clears the other, so showShareInfo
     * knows whether to preview or share after saving.
     */
    private boolean previewPending = false;
    private boolean sharePending = false;

    private void onSaveAndPreview() {
        // A new save is needed unless one has already completed, meaning state 2 or 3 with share
        // info. In that case the preview opens at once.
        if((state != 2 && state != 3) || shareInfo == null) {
            previewPending = true;
            sharePending = false;
            saveRecording();
        } else {
            openPreview2();
        }
    }

    private void onSaveAndShare() {
        // The same rule as the preview handler, but the completed save goes on to the share
        // dialog.
        if((state != 2 && state != 3) || shareInfo == null) {
            previewPending = false;
            sharePending = true;
            saveRecording();
        } else {
            share();
        }
    }

    /**
     * The network check runs before submitting, so offline taps only toast and leave the pending
     * flags armed for the next save.
     */
    private void saveRecording() {
        if(!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.showCentered(this, "网络错误，请连接后重试");
        } else {
            presenter.submitRecords();
        }
    }

    /**
     * Nothing happens when the share info or its preview link is null. Otherwise the link is
     * URL-encoded into a browser router command and state becomes 3.
     */
    private void openPreview2(){
        if(shareInfo != null && shareInfo.getPreview_link() != null) {
            RouterCommands.executeCommand("vkschool://open?target=browser&url=" + URLEncoder.encode(shareInfo.getPreview_link()), PictureBookRecordActivity.this);
            state = 3;
        }
    }

    @Override
    public void onClick(View v) {
        // Both error layouts reload the book in the same mode, and the back button behaves like
        // the back key.
        switch (v.getId()) {
            case R.id.error_server_layout:
                showLoading3();
                presenter.loadBook(lessonId, "evaluate".equals(recordTag));
                break;
            case R.id.error_net_layout:
                showLoading3();
                presenter.loadBook(lessonId, "evaluate".equals(recordTag));
                break;
            case R.id.ivBack:
                presenter.stopAll();
                handleBack();
                break;
        }
    }

    private void loadAd() {
        // The ad request is registered through addSubscription on the base activity. Both error
        // hooks return true, and no ad is set when the request fails.
        addSubscription(ApiClient.getClient(true).create(PicBookApi.class).getRecordAd().subscribe(new ApiSubscriber(true) {
            @Override
            public void onNext(Object o) {
                showAd((AdInfo) o);
            }

            @Override
            public boolean onApiError(int i, ErrorMessage errorMessage) {
                return true;
            }

            @Override
            public boolean onOtherError(Throwable throwable) {
                return true;
            }

            public void showAd(AdInfo ad) {
                PictureBookRecordActivity.this.showAd(ad);
            }
        }));
    }

    /**
     * The popup trigger is logged first. The ad then goes to the record finish view if it exists,
     * or else to the evaluate finish view.
     */
    private void showAd(AdInfo ad) {
        TriggerTracker.track(new TriggerTracker.TriggerEvent("school_app_kehouguanggao_popup"));
        if(endView != null) {
            endView.setAd(ad);
        } else if (evaluateEndView != null){
            evaluateEndView.setAd(ad);
        }
    }
}

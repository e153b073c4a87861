/*
 * Shows the details of one picture book, identified by lessonId. The book is fetched from
 * PicBookApi while the screen switches among loading, server-error, net-error and content layouts.
 * The content shows a cover image or a preview video, plus up to four study buttons driven by the
 * book's learning flows. A one-time guide over the evaluate button can hold the video back until
 * it is dismissed, and a mobile-data prompt can hold it back further. Evaluations are counted
 * against a daily total and open the record screen for a result. Receivers keep the buttons,
 * volume and network prompt in step, and on destroy the flow states are broadcast back.
 */
package com.cyvonex.app_school.picturebookinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blog.www.guideview.Guide;
import com.blog.www.guideview.GuideBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.FinishedMission;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.picturebookinfo.bean.PicbookInfo;
import com.cyvonex.app_school.picturebookinfo.guide.EvaluationConfirmGuide;
import com.cyvonex.app_school.picturebookinfo.guide.EvaluationGuideStep1;
import com.cyvonex.app_school.picturebookinfo.guide.EvaluationGuideStep2;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.ad.UuidUtils;
import com.cyvonex.app_school.dialog.DialogClickCallback;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.util.prefs.SpConfigItem;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.app_school.ad.click.RouterCommands;
import com.cyvonex.app_school.video.ui.PlayVideoView;
import com.cyvonex.video.VideoPlayerView;

import java.net.URLEncoder;

/**
 * 绘本详情的界面
 */
@Route(path = "/picbook/info")
public class PicBookInfoActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Static, so other code can read it without a reference to the activity; a fresh random id is
	 * set in onCreate and cleared to null in onDestroy.
	 */
	public static String currentSession;
	/**
	 * Left package-private so the generated ARouter injector can write it from the "lessonId"
	 * intent extra.
	 */
	String lessonId;
	private View loadingLayout;
	private View serverErrorLayout;
	private View netErrorLayout;
	private View contentLayout;

	private View backView;
	private TextView titleText;
	private TextView introduceText;
	private ImageView unfoldIcon;
	private View introduceLayout;
	private ImageView coverImage;
	private PlayVideoView videoView;
	private View viewHelpInfo;

	/**
	 * Null until the first successful load; most handlers below read it without a null check, so
	 * they must only run once content is shown.
	 */
	private PicbookInfo picBookInfo;
	/**
	 * Created only in setupVideoPlayer, so it stays null for image previews and until the network
	 * prompt is accepted; the lifecycle methods check for this.
	 */
	private VideoPlayerView mediaController;

	private View learnButton;
	private View homeworkButton;
	private View recordButton;
	private View evaluateButton;
	private View evaluateClockIcon;

	private View videoLoadingView;
	private BroadcastReceiver networkReceiver;
	private BroadcastReceiver volumeReceiver;
	private BroadcastReceiver learningResultReceiver;
	private FrameLayout videoLayout;
	private FrameLayout mediaContainer;
	private FrameLayout allLayout;

	/**
	 * Becomes true once the user accepts playback over mobile data, or once the network receiver
	 * has shown its prompt, so each prompt appears at most once.
	 */
	private boolean mobileDataConfirmed = false;

	/**
	 * Tracks onPause/onResume so a video that finishes preparing in the background is not started.
	 */
	private boolean paused;
	/**
	 * Set when the player reports it is prepared; onPause uses it to tell an unprepared player
	 * from a playing one.
	 */
	private boolean videoPrepared;
	/**
	 * True while videoLayout sits in allLayout (fullscreen) rather than in mediaContainer.
	 */
	private boolean scaled = false;
	/**
	 * Set in onDestroy so late network callbacks do not touch views of a finished screen.
	 */
	private boolean destroyed;

	private Guide guideView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on for the whole screen, not only while video plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_pic_book_info);
		bindViews();
		// Loading is shown before the request starts, so a fast response still replaces it with
		// content.
		showLoading();
		loadPicBookInfo();
		currentSession = UuidUtils.randomUuid();
		learningResultReceiver = new LearningResultReceiver();
		IntentFilter learningResultIntentFilter = new IntentFilter();
		// Only this action is received; LearningResultReceiver marks study steps as done when
		// their screens report back.
		learningResultIntentFilter.addAction("com.cyvonex.app_school.learResultReciever");
		registerReceiver(learningResultReceiver, learningResultIntentFilter);
		PageViewTracker.trackEnter("picture_book_info_view");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The entry event name here differs from the one sent in onCreate, so a fresh open logs
		// both names.
		PageViewTracker.trackEnter("picbook_info_view");
		paused = false;
		if (mediaController != null) {
			mediaController.startTipsUpdates();
			mediaController.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageViewTracker.trackExit("picbook_info_view");
		paused = true;
		// The player exists but has not prepared yet: the cover falls back to the default
		// picture-book image.
		if (mediaController != null && !videoPrepared) {
			coverImage.setImageResource(R.drawable.bg_picture_book);
		} else if (mediaController != null){
			// The current frame is copied to the cover before pausing, so the cover shows where
			// playback stopped.
			if (mediaController.isPlaying()) {
				captureCoverFrame();
				videoView.pause();
				mediaController.setCenterVisible(true);
			}
			mediaController.stopTimers();
		}
	}

	private void captureCoverFrame() {
		if (mediaController != null) {
			// TextureView.getBitmap returns null when the surface is not yet available, hence the
			// check before replacing the cover.
			Bitmap frameBitmap = videoView.getPLVideoTextureView().getTextureView().getBitmap();
			if (frameBitmap != null) {
				coverImage.setImageBitmap(frameBitmap);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// The flow states are sent back only if the book was loaded. Integer.valueOf turns each
		// string state, for example "2", into the int the mission bean expects.
		if (picBookInfo != null) {
			Intent intent = new Intent("com.cyvonex.app_school.framework.mainActivity.receiveLineState");
			intent.putExtra("id", lessonId);
			FinishedMission.LessonsBean.LearningFlowsBean learningFlowsBean = new FinishedMission.LessonsBean.LearningFlowsBean();
			learningFlowsBean.setPreview(Integer.valueOf(picBookInfo.getLearning_flows().getPreview()));
			learningFlowsBean.setExercise(Integer.valueOf(picBookInfo.getLearning_flows().getExercise()));
			learningFlowsBean.setRead(Integer.valueOf(picBookInfo.getLearning_flows().getRead()));
			learningFlowsBean.setTape(Integer.valueOf(picBookInfo.getLearning_flows().getTape()));
			learningFlowsBean.setEvaluation(Integer.valueOf(picBookInfo.getLearning_flows().getEvaluation()));
			intent.putExtra("learningFlowsBean", learningFlowsBean);
			sendBroadcast(intent);
		}
		currentSession = null;
		// Network and volume receivers exist only after setupVideoPlayer ran, so
		// unregisterReceivers skips the null ones.
		unregisterReceivers();
		if (mediaController != null && videoView != null) {
			mediaController.cancelCountdown();
			mediaController.stopTimers();
			videoView.stopPlayback();
		}
	}

	private void bindViews(){
		loadingLayout = findViewById(R.id.layoutLoading);
		serverErrorLayout = findViewById(R.id.layoutServerError);
		netErrorLayout = findViewById(R.id.layoutNetError);
		contentLayout = findViewById(R.id.layoutContent);
		backView = findViewById(R.id.imgBack);
		titleText = (TextView) findViewById(R.id.txtTitle);
		viewHelpInfo = findViewById(R.id.view_help_info);
		viewHelpInfo.setOnClickListener(this);
		String url = SpHelper.getStringWithSuffix(
				AppPreferences
						.getInstance(this)
						.guideH5Url, "");

		// The help entry is only offered when a guide URL has been stored; openHelp reads the same
		// preference.
		if (TextUtils.isEmpty(url)) {
			viewHelpInfo.setVisibility(View.GONE);
		} else {
			viewHelpInfo.setVisibility(View.VISIBLE);
		}

		introduceText = (TextView) findViewById(R.id.txtPickbookIntroduce);
		// Lets a long English introduction scroll inside its own TextView.
		introduceText.setMovementMethod(ScrollingMovementMethod.getInstance());
		unfoldIcon = (ImageView) findViewById(R.id.ivUnfoldPickbookIntroduce);
		introduceLayout = findViewById(R.id.layoutPickbookIntroduce);
		introduceLayout.setOnClickListener(this);
		coverImage = (ImageView) findViewById(R.id.imgCover);
		videoView = (PlayVideoView) findViewById(R.id.videoView);
		learnButton = findViewById(R.id.btnLearn);
		homeworkButton = findViewById(R.id.btnHomework);
		recordButton = findViewById(R.id.btnRecord);
		evaluateButton = findViewById(R.id.btnEvaluate);
		evaluateClockIcon = findViewById(R.id.imgClockEvaluate);
		videoLoadingView = findViewById(R.id.viewVideoLoading);
		videoLayout = (FrameLayout) findViewById(R.id.layoutVideo);
		mediaContainer = (FrameLayout) findViewById(R.id.layoutMediaContainer);
		allLayout = (FrameLayout) findViewById(R.id.layoutAll);

		backView.setOnClickListener(this);
		serverErrorLayout.setOnClickListener(this);
		netErrorLayout.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		homeworkButton.setOnClickListener(this);
		learnButton.setOnClickListener(this);
		evaluateButton.setOnClickListener(this);
		videoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// to prevent the click event from bubble
			}
		});
	}

	private void showLoading(){
		loadingLayout.setVisibility(View.VISIBLE);
		serverErrorLayout.setVisibility(View.GONE);
		netErrorLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.INVISIBLE);
	}

	private void showServerError(){
		loadingLayout.setVisibility(View.GONE);
		serverErrorLayout.setVisibility(View.VISIBLE);
		netErrorLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.INVISIBLE);
	}

	private void showNetError(){
		loadingLayout.setVisibility(View.GONE);
		serverErrorLayout.setVisibility(View.GONE);
		netErrorLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.INVISIBLE);
	}

	private void showContent(){
		loadingLayout.setVisibility(View.GONE);
		serverErrorLayout.setVisibility(View.GONE);
		netErrorLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 请求绘本详情的数据
	 */
	public void loadPicBookInfo() {
		PicBookApi api = ApiClient.getClient(true).create(PicBookApi.class);
		// The subscription is handed to addSubscription, which the base activity manages. Each
		// callback checks destroyed so a response after onDestroy changes no views.
		addSubscription(api.getPicbookInfo(lessonId)
				.subscribe(new ApiSubscriber(true) {
					@Override
					public void onSuccess(Object o) {
						onPicBookLoaded((PicbookInfo) o);
					}

					@Override
					public boolean onApiError(int code, ErrorMessage error) {
						if (!destroyed) {
							showServerError();
						}
						// The two error paths return different values to ApiSubscriber. Server
						// errors show the retry layout for server problems, and any other failure
						// shows the network one.
						return false;
					}

					@Override
					public boolean onOtherError(Throwable e) {
						if (!destroyed) {
							showNetError();
						}
						return true;
					}

					/**
					 * 请求绘本详情的数据回调
					 *
					 * @param info 绘本详情的数据
					 */
					public void onPicBookLoaded(PicbookInfo info) {
						if (!destroyed) {
							showPicBookInfo(info);
						}
					}
				}));
	}

	/**
	 * 显示绘本详情的数据
	 *
	 * @param info 绘本详情的数据
	 */
	public void showPicBookInfo(PicbookInfo info) {
		// The content layout is shown before the fields are filled, so the screen never shows the
		// loading state with stale data.
		showContent();
		picBookInfo = info;
		titleText.setText(info.getName() == null ? "" : info.getName());
		introduceText.setText(info.getEn_desc() == null ? "" : info.getEn_desc());
		// Buttons must be refreshed before showEvaluateGuide, which decides from the evaluate
		// button's visibility whether the guide is needed.
		refreshButtons();

		// Preview type "1" means an image preview here. The guide may still appear, but nothing
		// waits for it. For any other type the video area is held back while the guide is showing
		// and started from the guide's onDismiss instead.
		if ("1".equals(picBookInfo.getPreview_media().getType())) {
			showEvaluateGuide();
			videoView.setVisibility(View.GONE);
			coverImage.setVisibility(View.VISIBLE);
			loadCoverImage();
		} else {
			boolean showingGuide = showEvaluateGuide();
			if (!showingGuide) {
				showVideoArea();
			}
		}
	}

	private void showVideoArea() {
		videoView.setVisibility(View.VISIBLE);
		// If mobile data needs confirming, the dialog's accept path calls setupVideoPlayer itself,
		// so nothing is started here.
		if (ensureNetworkAllowed()) {
			setupVideoPlayer();
		}
	}

	/**
	 * Returns true as soon as the guide is queued, not when it appears. The stored flag is written
	 * only on dismiss, so closing the screen before dismissing shows the guide again next time.
	 */
	private boolean showEvaluateGuide() {
		boolean showing;
		final SpConfigItem configItem = AppPreferences.getInstance(BaseApplication.getInstance()).evaluationGuide;
		if (evaluateButton.getVisibility() == View.VISIBLE && !SpHelper.getBoolean(configItem)) {
			// Posted to the button so the guide is built after the button has been laid out and
			// its position can be highlighted.
			evaluateButton.post(new Runnable() {
				@Override
				public void run() {
					GuideBuilder guideBuilder = new GuideBuilder();
					guideBuilder.setTargetView(evaluateButton)
							.setAlpha(200)
							.setHighTargetCorner(20)
							.setOverlayTarget(false)
							.setOutsideTouchable(false)
							.setAutoDismiss(true);
					guideBuilder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
						@Override
						public void onShown() {

						}

						// Stores the flag so the guide is never shown again, then starts the
						// deferred video area (an image preview has none).
						@Override
						public void onDismiss() {
							SpHelper.putBoolean2(configItem, true);
							if (!"1".equals(picBookInfo.getPreview_media().getType())) {
								showVideoArea();
							}
						}
					});
					guideBuilder.addComponent(new EvaluationGuideStep1());
					guideBuilder.addComponent(new EvaluationGuideStep2());
					EvaluationConfirmGuide confirmGuide = new EvaluationConfirmGuide();
					confirmGuide.setClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// guideView is assigned before show(), so a click on the confirm step
							// can always reach it.
							if (guideView != null) {
								guideView.dismiss();
							}
						}
					});
					guideBuilder.addComponent(confirmGuide);
					guideView = guideBuilder.createGuide();
					guideView.setShouldCheckLocInWindow(false);
					guideView.show(PicBookInfoActivity.this);
				}
			});
			showing = true;
		} else {
			showing = false;
		}
		return showing;
	}

	private boolean ensureNetworkAllowed() {
		boolean allowed;
		// The prompt is needed only when Wi-Fi is off and mobile data is on, and the user has not
		// yet accepted mobile playback. With no connection at all, playback setup goes ahead.
		if (!mobileDataConfirmed && !NetworkUtils.isWifiConnected(getApplicationContext()) && NetworkUtils.isMobileConnected(getApplicationContext())) {
			DialogHelper.showDialogWithCallback(this, "",
					getString(R.string.str_mobile_net_tip_for_record),
					getString(R.string.video_cancel),
					getString(R.string.video_quit),
					new DialogClickCallback() {
						@Override
						public void onPositiveClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The positive button closes the whole screen, not just the video.
							finish();
						}

						@Override
						public void onNegativeClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mobileDataConfirmed = true;
							setupVideoPlayer();
						}

						@Override
						public void onDialogDismiss(DialogInterface dialog) {
						}
					});
			allowed = false;
		} else {
			allowed = true;
		}

		return allowed;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_help_info:
				openHelp();
				break;
			case R.id.imgBack:
				goBack();
				break;
			case R.id.layoutPickbookIntroduce:
				toggleIntroduce();
				break;
			case R.id.btnLearn:
				// Study, homework and record screens all get the current book id. Homework
				// receives it as "taskId" with from = 2.
				RouterManager
						.getInstance()
						.buildPostcard("/picbook/study")
						.withString("lessonId", lessonId)
						.navigation();
				break;
			case R.id.btnHomework:
				RouterManager.getInstance().buildPostcard("/picbook/homework")
						.withInt("from", 2)
						.withString("taskId", lessonId)
						.navigation();
				break;
			case R.id.btnRecord:
				RouterManager
						.getInstance()
						.buildPostcard("/picbook/record")
						.withString("lessonId", lessonId)
						.withString("recordTag", "record")
						.navigation();
				break;
			case R.id.btnEvaluate:
				handleEvaluateClick();
				break;
			// Both error layouts act as retry buttons: they go back to loading and repeat the
			// request.
			case R.id.layoutServerError:
			case R.id.layoutNetError:
				showLoading();
				loadPicBookInfo();
				break;
			default:
				break;
		}
	}

	private void openHelp() {
		String helpUrl =
				"vkschool://open?target=browser&url=%s";
		// The stored guide URL is URL-encoded before being put into the %s slot of the command, so
		// its own query characters stay inside the url parameter.
		String url = String.format(
				helpUrl,
				URLEncoder.encode(SpHelper.getStringWithSuffix(
						AppPreferences
						.getInstance(this)
								.guideH5Url, "")));
		if (NetworkUtils.isNetworkAvailable(this)) {
			RouterCommands.executeCommand(url, this);
		} else {
			ToastUtil.show(this, getString(R.string.network_error));
		}
	}

	private boolean handleEvaluateClick() {
		boolean result;
		int usedCount = picBookInfo.getEvaluateUsedCount();
		// Remaining tries are total minus used. With total 3 and used 2, leftCount is 1 and the
		// confirm dialog opens; with used 3 it is 0 and the used-up notice is shown.
		int leftCount = picBookInfo.getEvaluateTotalCount() - usedCount;
		if (leftCount > 0) {
			showEvaluateConfirmDialog();
			result = true;
		} else {
			showNoEvaluateDialog();
			result = false;
		}
		return result;
	}

	private void showNoEvaluateDialog() {
		String notice = String.format("每天只能测评%s次，您已用完，\n明天再来哦！",
				picBookInfo.getEvaluateTotalCount());
		DialogHelper.showTypedDialog(this, R.drawable.bg_dialog_nice, "", notice, "确定", null);
	}

	private void showEvaluateConfirmDialog() {
		String notice = String.format("每天只能测评%s次，您已测评%s次。\n确定要测评吗？",
				picBookInfo.getEvaluateTotalCount(),
				picBookInfo.getEvaluateUsedCount());
		DialogHelper.showTypedTwoButtonDialog(this,
				R.drawable.bg_dialog_nice,
				"",
				notice,
				"取消",
				null,
				"确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Before leaving, the use is recorded as a "used/total" string. With used
						// 1 of 3 it becomes "2/3", and the buttons are refreshed so the clock icon
						// appears once the last try is taken.
						picBookInfo.setCan_evaluate(String.format("%d/%d", picBookInfo.getEvaluateUsedCount() + 1, picBookInfo.getEvaluateTotalCount()));
						refreshButtons();
						openRecordForEvaluate();
					}
				},
				null
		);
	}

	private void openRecordForEvaluate() {
		RouterManager
				.getInstance()
				.buildPostcard("/picbook/record")
				.withString("lessonId", lessonId)
				.withString("recordTag", "evaluate")
				.withBoolean("isLastEvaluate", (picBookInfo.getEvaluateTotalCount() - picBookInfo.getEvaluateUsedCount() <= 1))
				.navigation(this, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code used by openRecordForEvaluate. A missing extra defaults to true,
		// so only an explicit false changes state.
		if (requestCode == 100 && data != null) {
			boolean canEvaluate = data.getBooleanExtra("isCanEvaluate", true);
			if (!canEvaluate) {
				// Setting "total/total", for example "3/3", marks every try as used, which shows
				// the clock icon after the refresh.
				picBookInfo.setCan_evaluate(String.format("%d/%d", picBookInfo.getEvaluateTotalCount(), picBookInfo.getEvaluateTotalCount()));
				refreshButtons();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void toggleIntroduce() {
		if (introduceText.getVisibility() == View.VISIBLE) {
			introduceText.setVisibility(View.GONE);
			unfoldIcon.setImageResource(R.drawable.unfold_pickbook_introduce);
		} else {
			introduceText.setVisibility(View.VISIBLE);
			unfoldIcon.setImageResource(R.drawable.fold_pickbook_introduce);
		}
	}

	private void setupVideoPlayer() {
		registerReceivers();
		// A new controller and new network and volume receivers are created on every call, and the
		// video URL is set only after all listeners are attached.
		initMediaController();
		videoView.setMediaController(mediaController);
		videoView.getPLVideoTextureView().setDisplayAspectRatio(2);
		videoView.setLoadingView(videoLoadingView);
		videoView.setOnVideoCompleteListener(new PlayVideoView.CompleteListener() {
			@Override
			public void onComplete() {
				captureCoverFrame();
			}
		});
		videoView.setOnVideoPrepareListener(new PlayVideoView.PrepareListener() {
			@Override
			public void onPrepared() {
				videoPrepared = true;
				mediaController.setVideoTitle(picBookInfo.getName());
				mediaController.suppressTips();
				// If preparation finished while the screen was paused, playback is not started;
				// the overlays are hidden and the centre control is shown so the user can start
				// it.
				if (!paused) {
					videoView.resume();
					mediaController.startTipsUpdates();
				} else {
					videoView.hideOverlays();
					mediaController.setCenterVisible(true);
				}
			}
		});
		mediaController.setOnVideoStateChangeListener(new VideoPlayerView.VideoStateListener() {
			@Override
			public void onVideoStateChanged(int state) {
				// On state 0 the current frame is copied to the cover, as on completion.
				if (state == 0) {
					captureCoverFrame();
				}
			}
		});
		videoView.setUriPath(picBookInfo.getPreview_media().getUrl());
	}

	private void initMediaController() {
		mediaController = new VideoPlayerView(this);
		mediaController.setOnReturnListener(new VideoPlayerView.ReturnListener() {
			@Override
			public void onReturn() {
				onMediaReturn();
			}
		});
		mediaController.setIsHideTop(true);
		// The top bar stays hidden and the centre control disabled in the inline layout;
		// toggleFullscreen flips the top bar when switching.
		mediaController.setCenterEnabled(false);
		mediaController.setOnScaleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullscreen();
			}
		});
	}

	private void toggleFullscreen() {
		if (scaled) {
			// A view can have only one parent, so videoLayout must be removed from its current
			// container before being added to the other. scaled records which one holds it.
			allLayout.removeView(videoLayout);
			mediaContainer.addView(videoLayout);
			scaled = false;
			mediaController.setIsHideTop(true);
			mediaController.setScaleView(false);
		} else {
			mediaContainer.removeView(videoLayout);
			allLayout.addView(videoLayout);
			scaled = true;
			mediaController.setIsHideTop(false);
			mediaController.setScaleView(true);
		}
	}

	private void loadCoverImage() {
		// Any retry listener from an earlier failure is cleared before loading starts, so a tap
		// during a load does not start a second one.
		coverImage.setOnClickListener(null);
		videoLoadingView.setVisibility(View.VISIBLE);
		Glide
				.with(this)
				.load(picBookInfo.getPreview_media().getUrl())
				.into(new ViewTarget<ImageView, GlideDrawable>(coverImage) {

					@Override
					public void onResourceReady(GlideDrawable resource,
															GlideAnimation<? super GlideDrawable> glideAnimation) {
						videoLoadingView.setVisibility(View.GONE);
						coverImage.setImageDrawable(resource);
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						// On failure the cover shows an error image and becomes tappable; each tap
						// calls loadCoverImage again, which clears the listener first.
						super.onLoadFailed(e, errorDrawable);
						videoLoadingView.setVisibility(View.GONE);
						coverImage.setImageResource(R.drawable.mission_img_error);
						coverImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								loadCoverImage();
							}
						});
					}
				});
	}

	private void refreshButtons() {
		PicbookInfo.LearningFlows flows = picBookInfo.getLearning_flows();
		// The same rule applies to each of the four flows: "1" shows the button with the enabled
		// background, "2" shows it with the unenabled background, and any other value, including
		// null, hides it.
		if ("2".equals(flows.getRead())) {
			learnButton.setVisibility(View.VISIBLE);
			learnButton.setBackgroundResource(R.drawable.bg_btn_pickbook_unenabled);
		} else if ("1".equals(flows.getRead())) {
			learnButton.setVisibility(View.VISIBLE);
			learnButton.setBackgroundResource(R.drawable.bg_btn_pickbook_enabled);
		} else {
			learnButton.setVisibility(View.GONE);
		}
		if ("2".equals(flows.getTape())) {
			recordButton.setVisibility(View.VISIBLE);
			recordButton.setBackgroundResource(R.drawable.bg_btn_pickbook_unenabled);
		} else if ("1".equals(flows.getTape())) {
			recordButton.setVisibility(View.VISIBLE);
			recordButton.setBackgroundResource(R.drawable.bg_btn_pickbook_enabled);
		} else {
			recordButton.setVisibility(View.GONE);
		}
		if ("2".equals(flows.getExercise())) {
			homeworkButton.setVisibility(View.VISIBLE);
			homeworkButton.setBackgroundResource(R.drawable.bg_btn_pickbook_unenabled);
		} else if ("1".equals(flows.getExercise())) {
			homeworkButton.setVisibility(View.VISIBLE);
			homeworkButton.setBackgroundResource(R.drawable.bg_btn_pickbook_enabled);
		} else {
			homeworkButton.setVisibility(View.GONE);
		}
		if ("2".equals(flows.getEvaluation())) {
			evaluateButton.setVisibility(View.VISIBLE);
			evaluateButton.setBackgroundResource(R.drawable.bg_btn_pickbook_unenabled);
		} else if ("1".equals(flows.getEvaluation())) {
			evaluateButton.setVisibility(View.VISIBLE);
			evaluateButton.setBackgroundResource(R.drawable.bg_btn_pickbook_enabled);
		} else {
			evaluateButton.setVisibility(View.GONE);
		}
		// The clock icon is shown only when the evaluate button is visible and used is at least
		// total. For example, "3/3" shows it and "2/3" hides it.
		if (evaluateButton.getVisibility() != View.GONE) {
			if (picBookInfo.getEvaluateUsedCount() >= picBookInfo.getEvaluateTotalCount()) {
				evaluateClockIcon.setVisibility(View.VISIBLE);
			} else {
				evaluateClockIcon.setVisibility(View.GONE);
			}
		} else {
			evaluateClockIcon.setVisibility(View.GONE);
		}
	}

	private void goBack() {
		finish();
	}

	private void onMediaReturn() {
		// The controller's return action only leaves fullscreen; it does not close the screen.
		toggleFullscreen();
	}

	/**
	 * Called from setupVideoPlayer, so these receivers exist only once video playback is being set
	 * up.
	 */
	private void registerReceivers() {
		IntentFilter networkChangeFilter = new IntentFilter();
		networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new NetworkChangeReceiver();
		registerReceiver(networkReceiver, networkChangeFilter);
		volumeReceiver = new VolumeChangeReceiver();
		IntentFilter volumeChangeFilter = new IntentFilter();
		volumeChangeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(volumeReceiver, volumeChangeFilter);
	}

	private void unregisterReceivers() {
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		if (volumeReceiver != null) {
			unregisterReceiver(volumeReceiver);
		}
		if (learningResultReceiver != null) {
			unregisterReceiver(learningResultReceiver);
		}
	}

	class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				// This fires on any connectivity change while mobile data is connected. The flag
				// is set before the dialog so later changes do not show it again. The first button
				// closes the screen; the second resumes playback and hides the centre control.
				if (NetworkUtils.isMobileConnected(context) && !mobileDataConfirmed) {
					videoView.pause();
					mobileDataConfirmed = true;

					DialogHelper.showCustomDialog(PicBookInfoActivity.this, "",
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
									videoView.resume();
									mediaController.setCenterVisible(false);
								}
							}, null);
				}
			}
		}
	}

	private class VolumeChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Volume changes refresh the controller's volume display, unless the user is dragging
			// a control at that moment.
			if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION") && mediaController != null && !mediaController.isUserSeeking()) {
				mediaController.refreshVolume();
			}
		}
	}

	public class LearningResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("bookId");
			int type = intent.getIntExtra("type", -1);
			// Only results for this book are applied. Types 0 to 3 mark read, exercise, tape and
			// evaluation as "2". Any other type changes nothing, but the buttons are still
			// refreshed.
			if (TextUtils.equals(id, lessonId)) {
				if (type == 0) {
					picBookInfo.getLearning_flows().setRead("2");
				} else if (type == 1) {
					picBookInfo.getLearning_flows().setExercise("2");
				} else if (type == 2) {
					picBookInfo.getLearning_flows().setTape("2");
				} else if (type == 3) {
					picBookInfo.getLearning_flows().setEvaluation("2");
				}
				refreshButtons();
			}

		}
	}
}

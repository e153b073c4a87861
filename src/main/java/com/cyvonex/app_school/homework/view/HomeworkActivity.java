/*
 * Hosts a homework session and hands the question flow to HomeworkPresenterImpl, acting as its
 * HomeworkView for loading, error, progress and title updates. onCreate builds the presenter from
 * the launch extras and starts one of two flows: a picture-book fetch when from is 2, or homework
 * from the questions JSON otherwise. Pause and resume of the questions follow the activity
 * lifecycle and the leave dialog. Back and volume keys are taken over here: back opens the leave
 * dialog, and the volume keys go to the presenter.
 */
package com.cyvonex.app_school.homework.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.base.SuperActivity;
import com.cyvonex.app_school.bean.QuestionListBean;
import com.cyvonex.app_school.homework.contract.HomeworkView;
import com.cyvonex.app_school.homework.presenter.HomeworkPresenterImpl;
import com.cyvonex.app_school.ad.GsonHolder;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.config.Logger;

/**
 * Display the questions.
 */
@Route(path = "/picbook/homework")
public class HomeworkActivity extends SuperActivity implements HomeworkView {

	private HomeworkPresenterImpl presenter;

	private TextView titleText;
	private TextView pageIndexText;
	private TextView pageTotalText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework);

		setRootBackground(R.drawable.default_background_img_3);
		setHeadBackListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showLoading2();
			}
		});

		presenter = new HomeworkPresenterImpl(this, this);
		// A from value of 2 tells the presenter this session belongs to a picture book; the same
		// test picks the flow below.
		presenter.setHomeworkInfo(taskId, from == 2);

		titleText = (TextView) findViewById(R.id.homework_title_text);
		pageIndexText = (TextView) findViewById(R.id.homework_page_index_text);
		pageTotalText = (TextView) findViewById(R.id.homework_page_total_text);

		Logger.debug("HomeworkActivity", "onCreate() questions: " + questions);

		// If questions is empty or the JSON fails to parse, questionList stays null, so
		// startHomework receives null for the question list.
		QuestionListBean questionList = null;
		if (!TextUtils.isEmpty(questions)) {
			try {
				questionList = GsonHolder.getGson().fromJson(questions, QuestionListBean.class);
			} catch (Throwable e) {
				// Ignore the json deserialize exception.
			}
		}

		if (from == 2) {
			// The picture-book flow switches to the loaded state at once and leaves the questions
			// to fetchPicBook.
			onQuestionReady();
			presenter.fetchPicBook(taskId);
		} else {
			presenter.startHomework(taskId, questionList != null ? questionList.getQuestions() : null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Ignore the state saving.
	}

	private boolean firstResume = true;

	/**
	 * The first resume follows onCreate, which already started the flow. Only later resumes call
	 * resumeQuestion, pairing with the pauseQuestion in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PageViewTracker.trackEnter("homework_view");
		// The presenter's own view tag is tracked next to the generic page tag; onPause exits both
		// in the same order.
		PageViewTracker.trackEnter(presenter.getViewTag());

		if (firstResume) {
			firstResume = false;
		} else {
			presenter.resumeQuestion();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageViewTracker.trackExit("homework_view");
		PageViewTracker.trackExit(presenter.getViewTag());

		presenter.pauseQuestion();
	}

	/**
	 * from, taskId and questions are filled from the launch Intent extras by
	 * HomeworkActivity$$ARouter$$Autowired.inject, so they cannot be private.
	 */
	int from;

	String taskId;

	String questions;

	@Override
	public void onRetry() {
		presenter.retry();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The presenter is released and nulled here; callbacks that can still run later, such as
		// the dialog's dismiss listener, check it for null.
		presenter.detachView();
		presenter = null;
	}

	/**
	 * Asks whether to leave the homework.
	 */
	private void showLoading2() {
		{
			// The back click is tracked with the task id and the from value, so the two flows can
			// be told apart.
			ClickTracker.ClickEvent event = new ClickTracker.ClickEvent("school_app_fanhui_click");
			event.setAppClassId(taskId);
			event.setCombineType(from);
			ClickTracker.track(event);
		}

		// The quit button tracks its click and closes the activity.
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClickTracker.track(new ClickTracker.ClickEvent("school_app_fangqi_click"));

				finish();
			}
		};

		// The continue button only tracks its click; resuming is left to the dismiss listener,
		// which runs for either button.
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClickTracker.track(new ClickTracker.ClickEvent("school_app_jixu_click"));
			}
		};

		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// After finish has led to onDestroy, presenter is null, and resuming is skipped.
				if (presenter != null) {
					presenter.resumeQuestion();
				}
			}
		};

		// Same pairing as onPause/onResume: pauseQuestion before the dialog, resumeQuestion when
		// it is dismissed by either button.
		presenter.pauseQuestion();
		// The dialog has an empty title and the homework_return message, with video_cancel on the
		// continue button and video_quit on the button that leaves.
		DialogHelper.showTitledTwoButtonDialog(this, "",
				getResources().getString(R.string.homework_return),
				getResources().getString(R.string.video_cancel), positiveListener,
				getResources().getString(R.string.video_quit), cancelListener,
				dismissListener);
	}

	@Override
	public void onQuestionReady() {
		setLoading(true);
	}

	@Override
	public void showNetError() {
		showNetworkError();
	}

	@Override
	public void showServerError() {
		showServerError2();
	}

	@Override
	public void showLoading() {
		showContent();
	}

	@Override
	public void addView(View contentView, RelativeLayout.LayoutParams params) {
		// Presenter views are added through addHeadView, which takes the layout params and a true
		// flag.
		addHeadView(contentView, params, true);
	}

	@Override
	public FragmentManager getSupportFragmentManager2() {
		return getSupportFragmentManager();
	}

	@Override
	public void setTypeName(String typeName) {
		// Change typeName
		titleText.setText(typeName);
	}

	@Override
	public void setProgress(int current, int total) {
		pageIndexText.setText(String.valueOf(current));
		// For current 3 and total 10, the two texts read "3" and "/10".
		pageTotalText.setText(String.format("/%d", total));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and the volume keys are consumed by returning true, so the system neither closes
		// the activity nor changes the volume itself; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showLoading2();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			presenter.increaseVolume();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			presenter.decreaseVolume();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}

/*
 * Submits a picture-book homework's answers and shows the result. onCreate reads the answer list,
 * picks a session uuid, binds the views and calls loadResult. loadResult shows the loading view
 * and posts the answers. On success it shows the counts and score, broadcasts the completion and
 * requests an ad. An API error shows the server-error view and any other failure shows the
 * network-error view. Tapping either error view runs loadResult again with the same uuid and
 * answers.
 */
package com.cyvonex.app_school.homework.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.PageViewTracker;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.bean.AdInfo;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.PicBookHomeworkAnswers;
import com.cyvonex.app_school.bean.PicBookHomeworkResultInfo;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.ad.UuidUtils;
import com.cyvonex.app_school.view.BottomAdView;

import java.util.ArrayList;

@Route(path = "/picbook/homework/complete")
public class PicbookHomworkFinishActivity extends BaseActivity implements View.OnClickListener {

	String bookId;

	String title;

	/**
	 * Read from a parcelable extra in onCreate, not by the Autowired helper; a missing extra
	 * becomes an empty list, so an empty answer set is still submitted.
	 */
	ArrayList<AnswerBean> answerList;

	private View loadingView;
	private View errorNetView;
	private View errorServerView;
	private View contentLayout;
	private TextView titleText;
	private TextView scoreText;
	private TextView correctText;
	private TextView incorrectText;
	private View finishButton;
	private View backButton;
	private BottomAdView adView;
	private View dialogLayout;
	/**
	 * Fixed for the life of the activity, so every retry submits under the same uuid.
	 */
	private String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picbook_homwork_finish);
		answerList = getIntent().getParcelableArrayListExtra("answerList");
		if (answerList == null) {
			answerList = new ArrayList<>();
		}

		// The current picture-book session id is reused when one exists; otherwise a fresh random
		// uuid is used.
		uuid = PicBookInfoActivity.currentSession == null ? UuidUtils.randomUuid() : PicBookInfoActivity.currentSession;
		bindViews();
		loadResult();
	}

	private void bindViews() {
		loadingView = findViewById(R.id.loading_stub);
		errorNetView = findViewById(R.id.error_net_stub);
		errorServerView = findViewById(R.id.error_server_stub);
		contentLayout = findViewById(R.id.layoutContent);

		errorNetView.setOnClickListener(this);
		errorServerView.setOnClickListener(this);

		scoreText = (TextView) findViewById(R.id.txtScore);
		correctText = (TextView) findViewById(R.id.txtCorrect);
		incorrectText = (TextView) findViewById(R.id.txtIncorrect);
		titleText = (TextView) findViewById(R.id.txtTitle);

		finishButton = findViewById(R.id.btnFinish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		backButton = findViewById(R.id.imgBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adView = (BottomAdView) findViewById(R.id.img_ad);
		dialogLayout = findViewById(R.id.layout_dialog);
		// The empty listener makes the dialog layout consume taps, so they do not reach the views
		// beneath it.
		dialogLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.error_net_stub:
				retryLoad();
				break;

			case R.id.error_server_stub:
				retryLoad();
				break;
		}
	}

	private void retryLoad() {
		loadResult();
	}

	private void loadResult() {
		showLoading();

		PicBookHomeworkAnswers body = new PicBookHomeworkAnswers();
		body.setUuid(uuid);
		body.setAnswers(answerList);

		addSubscription(ApiClient.getClient(true).create(PicBookApi.class).submitHomeworkAnswers(bookId, body).subscribe(new ApiSubscriber<PicBookHomeworkResultInfo>(true) {
			@Override
			public void onSuccess(PicBookHomeworkResultInfo picBookHomeworkScoreInfoBaseData) {
				showResult(picBookHomeworkScoreInfoBaseData);

				// After a successful submit, a broadcast carries the bookId and a type of 1 to the
				// learResultReciever action.
				Intent intent = new Intent("com.cyvonex.app_school.learResultReciever");
				intent.putExtra("bookId", bookId);
				intent.putExtra("type", 1);
				sendBroadcast(intent);

				// show ad
				loadAd();
			}

			@Override
			public boolean onApiError(int code, ErrorMessage error) {
				showServerError();
				return false;
			}

			@Override
			public boolean onOtherError(Throwable e) {
				showNetError();
				return true;
			}
		}));
	}

	private void loadAd() {
		// Both error callbacks change no views, so a failed ad request leaves the result screen as
		// it is.
		addSubscription(ApiClient.getClient(true).create(PicBookApi.class).getLessonEndingAd().subscribe(new ApiSubscriber<AdInfo>(true) {
			@Override
			public void onSuccess(AdInfo adInfo) {
				showAd(adInfo);
			}

			@Override
			public boolean onApiError(int code, ErrorMessage errorMessage) {
				return true;
			}

			@Override
			public boolean onOtherError(Throwable e) {
				return true;
			}
		}));
	}

	private void showAd(AdInfo adInfo) {
		adView.loadAd(adInfo.getImage_url(), adInfo.getLink_url());
	}

	/**
	 * Each of the four state methods makes exactly one of loading, network error, server error or
	 * content visible and hides the other three.
	 */
	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		errorNetView.setVisibility(View.GONE);
		errorServerView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	private void showNetError() {
		loadingView.setVisibility(View.GONE);
		errorNetView.setVisibility(View.VISIBLE);
		errorServerView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	private void showServerError() {
		loadingView.setVisibility(View.GONE);
		errorNetView.setVisibility(View.GONE);
		errorServerView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
	}

	private void showResult(PicBookHomeworkResultInfo result) {
		loadingView.setVisibility(View.GONE);
		errorNetView.setVisibility(View.GONE);
		errorServerView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);

		titleText.setText(title != null ? title : "");
		// The correct and incorrect counts are turned into text by string concatenation; accuracy
		// is shown as the server returns it.
		correctText.setText(result.getCorrect() + "");
		incorrectText.setText(result.getIncorrect() + "");
		scoreText.setText(result.getAccuracy());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page-view enter here pairs with the exit in onPause under the same tag.
		PageViewTracker.trackEnter("picbook_homework_finish_view");
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageViewTracker.trackExit("picbook_homework_finish_view");
	}
}

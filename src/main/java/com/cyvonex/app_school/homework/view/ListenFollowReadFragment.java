/*
 * Shows one listen-and-follow-read question: the text to read, a play button for the model audio,
 * a record button, and replay and finish panels. ListenFollowReadPresenter drives it through the
 * public methods. Each of these stores its state in a field and then updates the views if they
 * exist. refreshViews re-applies all stored state when the views are created and on every resume,
 * so calls made before onCreateView or while the view is gone are not lost. Clicks are forwarded
 * to the presenter. A bouncing record hint stays on screen until the first record click stores a
 * preference flag.
 */
package com.cyvonex.app_school.homework.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.homework.contract.BaseHomeworkView;
import com.cyvonex.app_school.homework.contract.HomeworkContract;
import com.cyvonex.app_school.homework.presenter.ListenFollowReadPresenter;
import com.cyvonex.app_school.homework.ui.AudioPlayImage;
import com.cyvonex.app_school.picturebookrecord.view.RecordButton;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.ad.DensityUtil;
import com.cyvonex.app_school.util.prefs.SpConfigItem;
import com.cyvonex.app_school.util.prefs.SpHelper;

/**
 * Listen-and-follow-read question fragment.
 */

public class ListenFollowReadFragment extends Fragment implements View.OnClickListener, BaseHomeworkView {

	/**
	 * Set through setContractPresenter; the click handlers and the finish-panel text read it.
	 */
	private ListenFollowReadPresenter presenter;

	private AudioPlayImage audioPlayImage;
	private RecordButton recordButton;
	private View replayButton;
	private AudioPlayImage replayImage;
	private View replayLayout;
	private View finishButton;
	private View finishLayout;
	private TextView finishText;
	private View recordGuide;
	private TextView textView;

	private String text;

	/**
	 * These flags are the fragment's own copy of the view state, kept so refreshViews can restore
	 * it; countdownDeadline of -1 means no deadline.
	 */
	private boolean started = false;
	private boolean audioPlaying = false;
	private boolean replayLayoutShown = false;
	private boolean finishLayoutShown = false;
	private boolean countdownEnabled = false;
	private boolean replayAnimating = false;
	private long countdownDeadline = -1L;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listen_follow_read, container, false);

		audioPlayImage = (AudioPlayImage) view.findViewById(R.id.follow_read_audio_image);
		audioPlayImage.setOnClickListener(this);
		// Each AudioPlayImage gets an idle picture and an animation list to use while playing.
		audioPlayImage.setImageResources(R.drawable.audio_play_3, R.drawable.audio_playing_animlist); // Set the image resource.

		recordButton = (RecordButton) view.findViewById(R.id.record_button);
		recordButton.setOnClickListener(this);

		replayButton = view.findViewById(R.id.follow_read_replay_button);
		replayButton.setOnClickListener(this);

		replayImage = (AudioPlayImage) view.findViewById(R.id.follow_read_replay_image);
		replayImage.setImageResources(R.drawable.replay_3, R.drawable.replay_playing_animlist); // Set the image resource.

		replayLayout = view.findViewById(R.id.follow_read_replay_layout);

		finishButton = view.findViewById(R.id.follow_read_finish_button);
		finishButton.setOnClickListener(this);

		finishLayout = view.findViewById(R.id.follow_read_finish_layout);
		finishText = (TextView) view.findViewById(R.id.txt_follow_read_finish);

		textView = (TextView) view.findViewById(R.id.follow_read_text);
		recordGuide = view.findViewById(R.id.follow_read_record_guide);

		// Update views
		refreshViews();

		return view;
	}

	@Override
	public void setContractPresenter(HomeworkContract presenter) {
		// Any presenter other than ListenFollowReadPresenter is rejected with a RuntimeException.
		if (presenter instanceof ListenFollowReadPresenter) {
			this.presenter = (ListenFollowReadPresenter) presenter;
		} else {
			throw new RuntimeException("Listen follow read presenter error!");
		}
	}

	@Override
	public void onViewReady() {
		presenter = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshViews();
	}

	/**
	 * Only the first call takes effect: started is never reset, so later texts are ignored.
	 */
	public void setReadText(String readText) {
		if (!started) {
			started = true;
			text = readText;
			refreshViews();
		}
	}

	/**
	 * Update the views.
	 */
	private void refreshViews() {
		// audioPlayImage is null until onCreateView has run, and then nothing is applied; the
		// flags keep the state until the views exist.
		if (audioPlayImage != null) {
			if (audioPlaying) {
				audioPlayImage.startAnimation();
			} else {
				audioPlayImage.stopAnimation();
			}
			if (replayAnimating) {
				replayImage.startAnimation();
			} else {
				replayImage.stopAnimation();
			}
			textView.setText(text);
			if (replayLayoutShown) {
				replayLayout.setVisibility(View.VISIBLE);
			} else {
				replayLayout.setVisibility(View.GONE);
			}
			if (finishLayoutShown) {
				// When the finish panel is shown, a presenter must be set, because isAutoPlay is
				// called on it.
				if (presenter.isAutoPlay())
					finishText.setText("完成");
				finishLayout.setVisibility(View.VISIBLE);
			} else {
				finishLayout.setVisibility(View.GONE);
			}

			if (countdownEnabled) {
				// The remaining time is the deadline minus now, e.g. a deadline 5000 ms ahead
				// gives 5000; a passed deadline gives a negative value, which setCountdown clamps
				// to 0.
				if (countdownDeadline >= 0) {
					setCountdown(countdownDeadline - System.currentTimeMillis());
				}
			} else {
				cancelCountdown();
			}

			SpConfigItem recordPref = AppPreferences.getInstance(BaseApplication.getInstance()).followReadRecordGuide;
			// Until the preference is true, the hint bounces 20 dp up and back, 1500 ms each way,
			// reversing for as long as it stays shown.
			if (!SpHelper.getBoolean(recordPref)) {
				recordGuide.setVisibility(View.VISIBLE);
				TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -DensityUtil.dpToPx(BaseApplication.getInstance(), 20));
				anim.setDuration(1500);
				anim.setRepeatCount(Integer.MAX_VALUE);
				anim.setRepeatMode(Animation.REVERSE);
				recordGuide.startAnimation(anim);
			} else {
				recordGuide.clearAnimation();
				recordGuide.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.follow_read_audio_image:
				onAudioClicked();
				break;

			case R.id.record_button:
				onRecordClicked();
				break;

			case R.id.follow_read_replay_button:
				onReplayClicked();
				break;

			case R.id.follow_read_finish_button:
				onFinishClicked();
				break;
		}
	}

	/**
	 * Start to play audio animation.
	 */
	public void startAudioAnim() {
		audioPlaying = true;
		if (audioPlayImage != null) {
			audioPlayImage.startAnimation();
		}
	}

	/**
	 * Stop to play audio animation.
	 */
	public void stopAudioAnim() {
		audioPlaying = false;
		if (audioPlayImage != null) {
			audioPlayImage.stopAnimation();
		}
	}

	public void showReplayLayout() {
		replayLayoutShown = true;
		if (replayLayout != null) {
			// The flag is set first, so when the view does not exist yet, refreshViews shows the
			// panel once it is created.
			replayLayout.setVisibility(View.VISIBLE);
		}
	}

	public void showFinishLayout() {
		finishLayoutShown = true;
		if (finishLayout != null) {
			finishLayout.setVisibility(View.VISIBLE);
			if (presenter.isAutoPlay())
				finishText.setText("完成");
		}
	}

	private void onAudioClicked() {
		presenter.playAudio();
	}

	private void onRecordClicked() {
		SpConfigItem recordPref = AppPreferences.getInstance(BaseApplication.getInstance()).followReadRecordGuide;
		// On the first record click the preference is saved as true and the views are refreshed,
		// which stops and hides the hint before recording is forwarded.
		if (!SpHelper.getBoolean(recordPref)) {
			SpHelper.putBoolean2(recordPref, true);
			refreshViews();
		}
		presenter.onRecordClick();
	}

	private void onReplayClicked() {
		presenter.playRecording();
	}

	private void onFinishClicked() {
		// Submitting is skipped when no presenter is attached.
		if (presenter != null) {
			presenter.submitResult();
		}
	}

	public void startReplayAnim() {
		replayAnimating = true;
		if (replayImage != null)
			replayImage.startAnimation();
	}

	public void stopReplayAnim() {
		replayAnimating = false;
		if (replayImage != null)
			replayImage.stopAnimation();
	}

	/**
	 * These recording methods need the views to exist, since recordButton is used without a null
	 * check.
	 */
	public void setRecordIntensity(int microVolume) {
		recordButton.setSoundIntensity(microVolume);
	}

	public void stopRecordButton() {
		recordButton.showWaiting();
	}

	public void setCountdown(long msec) {
		// A negative remainder becomes 0, e.g. -300 ms starts the record button with 0.
		if (msec < 0)
			msec = 0;
		recordButton.startRecording(msec);
	}

	public void cancelCountdown() {
		recordButton.stopRecording();
	}
}

/*
 * Drives one listen-then-repeat question. showQuestion checks the question's material, shows its
 * text and plays its audio through a PlayerControl. toggleRecord records the child reading with
 * AiRecorder, maps the returned score to a result level and then replays the recording. Playback
 * and recording coordinate through the PlayState and RecordState fields plus playMode, which is 0
 * for the question audio and 1 for the recorded file. Starting a recording stops playback, and new
 * playback is refused while a recording is active. The parent HomeworkPresenter set by
 * setPresenter receives onNext on the first prepare, showResult after each recording, onError on
 * playback failure and onAnswer when submitResult runs.
 */
package com.cyvonex.app_school.homework.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pili.pldroid.player.PLMediaPlayer;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.dialog.DialogHelper;
import com.cyvonex.app_school.homework.contract.BaseHomeworkView;
import com.cyvonex.app_school.homework.contract.FollowReadContract;
import com.cyvonex.app_school.homework.contract.HomeworkContract;
import com.cyvonex.app_school.homework.player.PlayerControl;
import com.cyvonex.app_school.homework.view.ListenFollowReadFragment;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.ToastUtil;
import com.cyvonex.app_school.permission.PermissionHelper;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.picturebookrecord.AiRecorder;
import com.cyvonex.app_school.speech.AcEngine.RecordType;
import com.cyvonex.config.Logger;
import com.cyvonex.sensors.SensorsDataUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 听后跟读 子 Presenter
 */

public class ListenFollowReadPresenter extends BasePresenter<BaseHomeworkView> implements FollowReadContract {

    /**
     * Application context from BaseApplication, used for network checks, toasts, string resources
     * and the recorder, so it does not depend on the activity that detachView clears.
     */
    private Context context2;
    /**
     * Only used to show the microphone-permission dialog, which is skipped once detachView has set
     * this to null.
     */
    private Activity activity;
    private PicBookDetailBean.QuestionsBean question;
    private AiRecorder recorder;

    /**
     * Last score reported by the recorder; stays 0 until a result arrives and is sent by
     * buildAnswer as "score/100".
     */
    private int score = 0;
    private boolean playStarted = false;
    /**
     * Set by submitResult and detachView. Once true, startPlayback does nothing and recorder and
     * player callbacks stop calling the view and the listener.
     */
    private boolean destroyed = false;
    private boolean paused = false;
    private boolean autoPlay;

    /**
     * Bound to the main looper, so submitLater, schedulePlayRecording and the resume retry all run
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private HomeworkContract.HomeworkPresenter listener;
    private File recordFile;
    private PlayerControl player;

    private String questionId, resourceUrl, contentText;
    private RecordType contentType;

    /**
     * Rejects any view that is not a ListenFollowReadFragment with a RuntimeException, which is
     * what lets getView cast without checking.
     */
    ListenFollowReadPresenter(BaseHomeworkView view, Activity activity) {
        super(view);

        if (!(view instanceof ListenFollowReadFragment)) {
            throw new RuntimeException("Listen follow read presenter view error!");
        }

        this.activity = activity;
        context2 = BaseApplication.getInstance();

    }

    private ListenFollowReadFragment getView() {
        return (ListenFollowReadFragment) view;
    }

    /**
     * Moves NONE → PREPARING on a start tap, → RECORDING in onStart, → RECORD_STOPING in
     * stopRecording, and back to NONE in onResult or onError.
     */
    private RecordState recordState = RecordState.NONE;
    /**
     * PREPARING from startPlayback until onPrepared picks AUDIO_PLAYING or RECORD_PLAYING from
     * playMode; NONE after completion, failure or stopPlayback.
     */
    private PlayState playState = PlayState.NONE;

    private PlayerControl.PlayerCallback playerCallback = new PlayerControl.PlayerCallback() {
        @Override
        public void onPrepared(PLMediaPlayer mediaPlayer) {
            if (playMode == 0) {
                playState = PlayState.AUDIO_PLAYING;
            } else {
                playState = PlayState.RECORD_PLAYING;
            }
            // Only the first prepare after showQuestion calls onNext. resume() also reads this flag
            // to decide whether to show the question again.
            if (!playStarted) {
                playStarted = true;
                if (!destroyed) {
                    if (listener != null) {
                        listener.onNext();
                    }
                }

            }
        }

        @Override
        public void onCompletion(PLMediaPlayer mediaPlayer) {
            // Both modes go back to NONE and only the stopped animation differs; the finished
            // player is kept until the next preparePlayer or stopPlayback releases it.
            if (playMode == 0) {
                playState = PlayState.NONE;
                getView().stopAudioAnim();
            } else {
                playState = PlayState.NONE;
                getView().stopReplayAnim();
            }
        }

        @Override
        public void onPlayFailed() {
            // Releases the player, reports SERVER_ERROR to the parent, and only then clears
            // playState, whatever the mode.
            if (!destroyed) {
                stopPlayer();

                if (listener != null) {
                    listener.onError(HomeworkContract.ErrorType.SERVER_ERROR);
                }
                if (playMode == 0) {
                    playState = PlayState.NONE;

                } else {
                    playState = PlayState.NONE;
                }
            }
        }

        @Override
        public boolean onError(PLMediaPlayer mediaPlayer, int i) {
            Logger.debug("LFollowReadPresenter", "PlayerControl.Callback onError(): " + i);
            if (!destroyed) {
                // Unlike onPlayFailed, this path reports nothing to the listener; it only logs the
                // code and tears playback down, and it returns true in every case.
                stopPlayback();
            }
            return true;
        }
    };

    public void onRecordClick() {
        toggleRecord();
    }

    /**
     * Taps are ignored while a recording is starting or stopping. Any playback is stopped first. A
     * tap while RECORDING stops the recording; otherwise a new one starts, after the network and
     * microphone-permission checks.
     */
    public void toggleRecord() {

        if (recordState == RecordState.RECORD_STOPING || recordState == RecordState.PREPARING) return;
        if (playState != PlayState.NONE) {
            stopPlayback();
        }
        if (recordState == RecordState.RECORDING) {
            ClickTracker.track(new ClickTracker.ClickEvent("school_app_book_stoprecord"));
            stopRecording();
        } else {
            // 网络未连接时禁止录音
            if (!NetworkUtils.isNetworkAvailable(context2)) {
                ToastUtil.showCentered(context2, "网络错误，请连接后重试");
                return;
            }

            int hasPermission = PermissionHelper.checkPermission(context2,
                                                                 PermissionHelper.recordAudioPermission);
            // 麦克风权限被拒绝
            if (hasPermission == 1) {
                showMicPermissionDenied();
                return;
            }

            // PREPARING is set before startRecording, so a second tap before onStart hits the
            // early return at the top instead of starting twice.
            recordState = RecordState.PREPARING;
            getView().stopRecordButton();
            String userId = String.valueOf(LoginManager.getInstance(context2).getUserId());
            // Created once and reused for later recordings; the user id is read on every tap but
            // only used when the recorder is first built.
            if (recorder == null) {
                recorder = new AiRecorder(context2, userId, 0);
            }
            ClickTracker.track(new ClickTracker.ClickEvent("school_app_book_startrecord"));
            recorder.startRecording(contentText, -1L, new AiRecorder.RecordCallback() {
                @Override
                public void onStart(long timeout) {
                    // The recorder's timeout drives the on-screen countdown, which onResult,
                    // onError and stopRecording cancel.
                    recordState = RecordState.RECORDING;
                    if (getView() != null) {
                        getView().setCountdown(timeout);
                    }
                }

                @Override
                public void onVolume(int volume) {
                    if (!destroyed) {
                        getView().setRecordIntensity(volume);
                    }
                }

                @Override
                public void onResult(File file, int score, String feedback) {
                    // Reset first so replay and a new recording are allowed again even if the view
                    // is gone.
                    recordState = RecordState.NONE;

                    // Analytics payload with the question id, score and feedback. A JSONException
                    // is swallowed, so the event is still sent with whatever keys were added.
                    JSONObject propertiesObject = new JSONObject();

                    try {

                        if (questionId != null) {
                            propertiesObject.put("app_class_question_id", questionId);
                        }

                        propertiesObject.put("app_status_code", score);

                        if (feedback != null) {
                            propertiesObject.put("app_status_description", feedback);
                        }

                    } catch (JSONException ex) {
                    }

                    // Sent even after submit, detach or pause; only the view and listener work
                    // below is guarded.
                    SensorsDataUtils.trackEvent(context2, "school_app_lanvatia_return",
                                                propertiesObject);

                    if (!destroyed) {
                        getView().cancelCountdown();

                        // While paused is set by pause(), the result is tracked but not shown or
                        // scored.
                        if (!paused) {
                            if (file != null) {
                                recordFile = file;
                                getView().showReplayLayout();
                            }
                            getView().showFinishLayout();
                            HomeworkContract.ResultLevel level;
                            // Stored so buildAnswer reports the latest attempt; a later recording
                            // overwrites it.
                            ListenFollowReadPresenter.this.score = score;

                            // Bands are inclusive at the top: 20 gives LISTEN_AGAIN, 21 and 40
                            // give YOU_CAN_DO_BETTER, 55 gives GRATE_JOB, 80 gives EXCELLENT, and
                            // 81 or more gives FANTASTIC.
                            if (score <= 20) {
                                level = HomeworkContract.ResultLevel.LISTEN_AGAIN;

                            } else if (score <= 40) {
                                level = HomeworkContract.ResultLevel.YOU_CAN_DO_BETTER;

                            } else if (score <= 60) {
                                level = HomeworkContract.ResultLevel.GRATE_JOB;

                            } else if (score <= 80) {
                                level = HomeworkContract.ResultLevel.EXCELLENT;

                            } else {
                                level = HomeworkContract.ResultLevel.FANTASTIC;
                            }
                            if (listener != null) {
                                listener.showResult(0, level);
                            }
                            if (file != null) {
                                // Posted rather than called directly, so the replay starts on the
                                // main thread after this callback has returned and recordState is
                                // NONE.
                                schedulePlayRecording();
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Errors report ResultLevel.NONE to the parent even while paused; only the
                    // toast is suppressed when paused.
                    recordState = RecordState.NONE;

                    JSONObject propertiesObject = new JSONObject();

                    try {

                        if (questionId != null) {
                            propertiesObject.put("app_class_question_id", questionId);
                        }

                        propertiesObject.put("app_status_code", errorCode);

                        if (errorMessage != null) {
                            propertiesObject.put("error_description", errorMessage);
                        }

                    } catch (JSONException ex) {
                    }

                    SensorsDataUtils.trackEvent(context2, "school_app_lanvatia_error",
                                                propertiesObject);

                    if (!destroyed) {
                        getView().cancelCountdown();

                        if (listener != null) {
                            listener.showResult(0, HomeworkContract.ResultLevel.NONE);
                        }

                        if (!paused) {
                            Toast.makeText(context2, context2.getString(R.string.record_failed),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void stopRecording() {
        // Does nothing when idle or already stopping. RECORD_STOPING then holds until the
        // recorder's onResult or onError returns the state to NONE.
        if (recordState == RecordState.NONE || recordState == RecordState.RECORD_STOPING) return;
        if (recorder != null) {
            recordState = RecordState.RECORD_STOPING;
            recorder.stopRecording();
        }
        // The countdown is cancelled even when no recorder exists yet.
        if (view != null) {
            getView().cancelCountdown();
        }
    }

    public void replayAudio() {
        playAudio();
    }

    @Override
    public void stop() {
    }


    /**
     * destroyed is set first, so a result arriving from the stopped recording is only tracked, not
     * shown. The answer carries the stored score, e.g. "0/100" if no recording ever finished.
     */
    public void submitResult() {
        destroyed = true;
        stopPlayback();
        stopRecording();
        if (listener != null) {
            listener.onAnswer(buildAnswer());
        }
    }

    public void playRecording() {
        playRecordedFile();
    }

    private void schedulePlayRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                playRecording();
            }
        });
    }

    private void playRecordedFile() {
        // Only runs when no recording is in progress; mode 1 makes the callbacks drive the replay
        // animation.
        if (recordState == RecordState.NONE) {
            if (playState != PlayState.NONE) {
                stopPlayback();
            }
            startPlayback(recordFile.getAbsolutePath(), 1);
        }
    }

    public void playAudio() {
        // Ignored while audio is preparing, while the recording is replaying, or while any
        // recording state is active. A tap during question audio restarts it from the beginning.
        if (playState == PlayState.PREPARING || playState == PlayState.RECORD_PLAYING || recordState != RecordState.NONE) {
            return;
        }
        if (playState == PlayState.AUDIO_PLAYING) {
            stopPlayback();
        }

        // 网络未连接时禁止播放
        if (!NetworkUtils.isNetworkAvailable(context2)) {
            ToastUtil.showCentered(context2, "网络错误，请连接后重试");
            return;
        }
        startPlayback(resourceUrl, 0);
    }


    private void startPlayback(String url, int mode) {
        // After submit or detach nothing is started; otherwise the animation matching the mode
        // starts before the player is prepared.
        if (!destroyed) {
            if (mode == 0) {
                getView().startAudioAnim();
            } else {
                getView().startReplayAnim();
            }
            playState = PlayState.PREPARING;
            playMode = mode;
            preparePlayer(url);
        }
    }

    /**
     * Each playback gets a new PlayerControl. One still held (a finished playback keeps it, with
     * playState NONE) is released first.
     */
    private void preparePlayer(String url) {
        createPlayer();
        player.initAndStart(url);
    }

    private void createPlayer() {
        // Releases the previous player so only one PlayerControl is alive at a time.
        if (player != null) {
            player.release();
        }
        player = new PlayerControl(context2, playerCallback);
    }

    public void stopPlayback() {
        // Acts when either a playback is active or a player is still held, which covers a finished
        // playback whose state is already NONE but whose player was never released.
        if (playState != PlayState.NONE || player != null) {
            playState = PlayState.NONE;
            if (playMode == 0) {
                getView().stopAudioAnim();
            } else {
                getView().stopReplayAnim();
            }
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Releases the player and stops the animation but leaves playState to the caller, which is why
     * onPlayFailed sets it afterwards.
     */
    private void stopPlayer() {
        if (player != null) {
            if (playMode == 0) {
                getView().stopAudioAnim();
            } else {
                getView().stopReplayAnim();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void showQuestion(PicBookDetailBean.QuestionsBean question, boolean autoPlay) {
        this.question = question;
        this.autoPlay = autoPlay;
        playStarted = false;
        questionId = question.getId();
        if (TextUtils.isEmpty(questionId)) {
            submitLater();
            return;
        }
        PicBookDetailBean.QuestionsBean.MaterialBean material = question.getMaterial();
        if (material == null) {
            submitLater();
            return;
        }
        if (material.getContent_type() == 0) {
            this.contentType = RecordType.WORD;
        } else {
            contentType = RecordType.SENTENCE;
        }
        contentText = material.getContent();
        resourceUrl = material.getResource_url();
        if (TextUtils.isEmpty(resourceUrl) || TextUtils.isEmpty(contentText)) {
            submitLater();
            return;
        }
        getView().setReadText(contentText);
        // Starts the question audio immediately; its first successful prepare is what tells the
        // parent to move on.
        replayAudio();
    }

    @Override
    public void pause() {
        // paused is raised before stopping, so the result of the interrupted recording is tracked
        // but not scored or shown.
        paused = true;
        stopPlayback();
        stopRecording();
    }

    @Override
    public void resume() {
        // If pause hit before the audio ever prepared, playStarted is still false, so the whole
        // question is shown again after 300 ms, restarting its audio.
        paused = false;
        if (!playStarted && question != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showQuestion(question, autoPlay);
                }
            }, 300);
        }
    }

    @Override
    public void detachView() {
        // Pending posts such as submitLater, the resume retry and the scheduled replay are dropped
        // before the presenter is torn down.
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        stopPlayback();
        stopRecording();
        activity = null;
        super.detachView();
    }

    private AnswerBean buildAnswer() {
        // A score of 75 produces the answer text "75/100".
        return new AnswerBean(questionId, score + "/100");
    }

    private void submitLater() {
        // Posted so the submission runs after showQuestion has returned rather than inside it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                submitResult();
            }
        });
    }

    @Override
    public void setPresenter(HomeworkContract.HomeworkPresenter presenter) {
        listener = presenter;
    }


    private enum RecordState {
        NONE,
        PREPARING,
        RECORDING,
        RECORD_STOPING
    }

    private enum PlayState {
        NONE,
        PREPARING,
        AUDIO_PLAYING,
        RECORD_PLAYING
    }

    /**
     * 0 for the question audio, 1 for the recorded file; only startPlayback sets it, and the
     * callbacks and stop methods read it to pick the animation.
     */
    private int playMode;
    /**
     * Number of times the permission-denied dialog has been shown; the first shows the plain
     * notice, later ones show the "again" text.
     */
    private int permissionRequestCount = 0;

    private void showMicPermissionDenied() {
        if (activity != null) {
            TriggerTracker.TriggerEvent event = new TriggerTracker.TriggerEvent("school_app_maikefeng_denied");
            // The count is sent before it is incremented, so the first denial reports 0.
            event.setAppStatusCode(permissionRequestCount);
            TriggerTracker.track(event);
            String message;
            if (permissionRequestCount == 0) {
                message = context2.getString(R.string.record_audio_permission_notice);
            } else {
                message = context2.getString(R.string.record_audio_permission_notice_again);
            }
            permissionRequestCount++;
            DialogHelper.showMessageDialog(activity,
                                           message, context2.getString(R.string.got_it));
        }
    }

    /**
     * Returns the flag stored by the last showQuestion; this class only stores it and passes it
     * back through resume.
     */
    public boolean isAutoPlay() {
        return autoPlay;
    }

}

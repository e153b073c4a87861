/*
 * Drives a four-option listening choice question. showQuestion checks for an id, an audio url and
 * exactly four answers that each have material, then passes the four option urls and the stem to
 * the view. Audio plays only after the view calls onImagesReady, playAudio or onRetry, and the
 * first successful prepare sends onNext to the parent HomeworkPresenter. choose highlights the
 * correct and wrong picks and reports GRATE_JOB or OOPS, and submitAnswer sends the chosen
 * option's id. The destroyed and paused flags stop new playback, and destroyed stops listener
 * calls, after submission or detach.
 */
package com.cyvonex.app_school.homework.presenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pili.pldroid.player.PLMediaPlayer;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.bean.QuestionAnswerBean;
import com.cyvonex.app_school.homework.contract.HomeworkContract;
import com.cyvonex.app_school.homework.contract.SingleChoiceView;
import com.cyvonex.app_school.homework.player.PlayerControl;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;

import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * 选择题 Presenter
 */

public class ListenSingleChoosePresenter extends BasePresenter<SingleChoiceView> implements HomeworkContract {

    private Activity activity;
    private HomeworkPresenter listener;
    private PicBookDetailBean.QuestionsBean question;
    private List<QuestionAnswerBean> answers;
    private boolean playStarted = false;
    private boolean destroyed = false;
    private boolean paused = false;

    /**
     * Starts at 0 and is set only by choose; an answer submitted before any choice therefore
     * carries the first option's id.
     */
    private int selectedIndex;

    private Handler handler = new Handler(Looper.getMainLooper());
    private PlayerControl player;

    private String questionId, resourceUrl;

    /**
     * The activity doubles as the context for every PlayerControl created by startPlayback.
     */
    ListenSingleChoosePresenter(SingleChoiceView headerView, Activity activity) {
        super(headerView);
        this.activity = activity;
    }

    private PlayerControl.PlayerCallback playerCallback = new PlayerControl.PlayerCallback() {
        @Override
        public void onPrepared(PLMediaPlayer mediaPlayer) {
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
            // Releasing on completion also re-enables input through stopPlayer, so options become
            // tappable once the audio ends.
            stopPlayer();
        }

        @Override
        public void onPlayFailed() {
            if (!destroyed) {
                stopPlayer();
                if (listener != null) {
                    listener.onError(ErrorType.SERVER_ERROR);
                }
            }
        }

        @Override
        public boolean onError(PLMediaPlayer mediaPlayer, int error) {
            if (!destroyed) {
                stopPlayer();
                if (listener != null) {
                    // 这些播放器错误码按网络错误处理
                    switch (error) {
                        case -5:
                        case -110:
                        case -2001:
                        case -2002:
                            listener.onError(ErrorType.NET_ERROR);
                            break;
                        default:
                            listener.onError(ErrorType.SERVER_ERROR);
                            break;
                    }
                }
            }
            return true;
        }
    };

    private void submitLater() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                submitAnswer();
            }
        });
    }

    public void submitAnswer() {
        // destroyed is set first so player callbacks and later playAudio calls no longer reach the
        // listener or start audio; both submitLater and stop end here.
        destroyed = true;
        stopPlayer();
        if (listener != null) {
            listener.onAnswer(buildAnswer());
        }
    }

    private AnswerBean buildAnswer() {
        AnswerBean bean;
        // With four answers, index 3 sends answers.get(3).getId(), while 4 or -1 sends a null
        // answer id.
        if (answers != null && selectedIndex < answers.size() && selectedIndex >= 0) {
            QuestionAnswerBean option = answers.get(selectedIndex);
            bean = new AnswerBean(questionId, option.getId());
        } else {
            bean = new AnswerBean(questionId, null);
        }

        return bean;
    }

    @Override
    public void showQuestion(PicBookDetailBean.QuestionsBean question, boolean autoPlay) {
        this.question = question;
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
        resourceUrl = material.getResource_url();
        if (TextUtils.isEmpty(resourceUrl)) {
            submitLater();
            return;
        }
        answers = question.getAnswers();
        // Exactly four answers are required because the options array passed to the view has four
        // fixed slots.
        if (answers == null || answers.size() != 4) {
            submitLater();
            return;
        }
        final String[] options = new String[4];
        for (int i = 0; i < 4; i ++) {
            if (answers.get(i).getMaterial() == null) {
                submitLater();
                return;
            }
            options[i] = answers.get(i).getMaterial().getResource_url();
        }

        // Only hands the option urls to the view; audio waits until the view reports
        // onImagesReady.
        view.showOptions(options, question.getStem());
    }

    /**
     * Expects showQuestion to have set answers. With the correct answer at index 2, choosing 1
     * highlights (2, 1) and reports OOPS, while choosing 2 highlights (2, -1) and reports
     * GRATE_JOB.
     */
    public void choose(final int selectedIndex) {
        stopPlayer();
        this.selectedIndex = selectedIndex;
        int trueIndex = -1;
        int falseIndex = -1;
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).isIs_correct()) {
                trueIndex = i;
            } else if (i == selectedIndex) {
                falseIndex = i;
            }
        }

        view.highlightOption(trueIndex,falseIndex);
        if(falseIndex < 0){
            if (listener != null) {
                listener.showResult(1, ResultLevel.GRATE_JOB);
            }
        }else{
            if (listener != null) {
                listener.showResult(1, ResultLevel.OOPS);
            }
        }

    }

    public void onImageLoadFailed(Exception e) {
        if (listener != null) {
            // A null exception or any type other than the four network exceptions counts as
            // SERVER_ERROR.
            if (e != null && (e instanceof UnknownHostException || e instanceof SocketTimeoutException
                    || e instanceof PortUnreachableException || e instanceof NoRouteToHostException)) {
                listener.onError(ErrorType.NET_ERROR);
            } else {
                listener.onError(ErrorType.SERVER_ERROR);
            }
        }
    }

    public void onRetry() {
        // onPrepared sends onNext only on the first prepare, so a retry after audio has already
        // started sends it here before replaying.
        if (playStarted && listener != null) {
            listener.onNext();
        }
        playAudio();
    }

    @Override
    public void pause() {
        paused = true;
        stopPlayer();
    }

    @Override
    public void resume() {
        paused = false;
        // The question is re-shown after 300 ms only if audio never prepared; showQuestion does
        // not play, so playback waits for the view to call onImagesReady again.
        if (!playStarted && question != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showQuestion(question, false);
                }
            }, 300);
        }
    }

    @Override
    public void stop() {
        // Submits after one second; detachView removes the pending post if it runs first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                submitAnswer();
            }
        }, 1000);
    }

    @Override
    public void setPresenter(HomeworkPresenter presenter) {
        listener = presenter;
    }

    @Override
    public void detachView() {
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        stopPlayer();
        activity = null;
        super.detachView();
    }

    public void playAudio() {
        // Always restarts from the beginning, releasing any current player first.
        stopPlayer();
        startPlayback();
    }

    public void onImagesReady() {
        playAudio();
    }

    private void startPlayback() {
        // Nothing plays while paused or after submit or detach; the selection is cleared before
        // each new player starts.
        if (destroyed || paused) {
            return;
        }
        view.clearSelection();
        player = new PlayerControl(activity, playerCallback);
        player.initAndStart(resourceUrl);
    }

    private void stopPlayer() {
        // Input is re-enabled only when a player existed, so calling this with no playback leaves
        // the view untouched.
        if (player != null) {
            view.enableInput();
            player.release();
            player = null;
        }
    }

    public Activity getActivity() {
        return activity;
    }
}

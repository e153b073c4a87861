/*
 * Runs one homework session. fetchPicBook or startHomework supplies the question list, and the
 * questions are then shown one at a time, each by a fragment and a per-question presenter chosen
 * from the question's type code. That presenter reports back through the HomeworkPresenter
 * callbacks: onAnswer records the answer and advances, and after the last question submitResult
 * opens a completion route and the activity finishes. Only one fragment and presenter pair is
 * bound at a time, and releaseQuestion tears it down before the next is bound. A full-screen
 * overlay added in the constructor shows a result image for two seconds, then stops the current
 * question presenter.
 */
package com.cyvonex.app_school.homework.presenter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvonex.android.router.RouterManager;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.AnswerBean;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.homework.contract.BaseHomeworkView;
import com.cyvonex.app_school.homework.contract.HomeworkContract;
import com.cyvonex.app_school.homework.contract.HomeworkView;
import com.cyvonex.app_school.homework.contract.SingleChoiceView;
import com.cyvonex.app_school.homework.view.ListenFollowReadFragment;
import com.cyvonex.app_school.homework.view.ListenSingleChooseFragment;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.analytics.PageViewTracker;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class HomeworkPresenterImpl extends BasePresenter<HomeworkView> implements HomeworkContract.HomeworkPresenter {
    /**
     * These four fields hold the state of the currently bound question; bindQuestionType sets them
     * together and releaseQuestion clears them.
     */
    private Fragment fragment;
    private BaseHomeworkView contractView;
    private HomeworkContract contractPresenter;
    private QuestionType questionType;

    /**
     * Result overlay that is inflated once in the constructor and reused; levelImage is the image
     * inside it.
     */
    private View rootView;
    private ImageView levelImage;
    /**
     * submitResult sends this as bookId or as taskId, depending on isHomeworkBook; when it is
     * empty, onAnswer finishes the activity without recording anything.
     */
    private String bookId;

    /**
     * Stays null until startHomework gets a non-empty list; retry uses null to mean the exercise
     * still has to be fetched.
     */
    private List<PicBookDetailBean.QuestionsBean> questions;
    private PicBookDetailBean.QuestionsBean currentQuestion;
    private boolean isHomeworkBook;
    /**
     * Zero-based position of the shown question; progress gets currentIndex + 1, so the first
     * question shows as 1 of N.
     */
    private int currentIndex = 0;
    /**
     * Answers in the order they arrive; null answers and skipped questions add nothing, so this
     * list can be shorter than questions.
     */
    private ArrayList<AnswerBean> answers;

    private Activity activity;
    /**
     * Last level passed to showResult; hideHandler reads it when the delayed message arrives.
     */
    private HomeworkContract.ResultLevel resultLevel;
    /**
     * Time of the last showResult call, or -1 before any call; taps on the overlay within 2000 ms
     * of it are ignored.
     */
    private long resultTime = -1;
    /**
     * Handles the one-second delayed message from showResult(1, ...) by showing the stored level;
     * the no-argument Handler is bound to the looper of the thread that constructs the presenter.
     */
    private Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (resultLevel != null) {
                showResultLevel(resultLevel);
            }
        }
    };
    /**
     * Posted on rootView 2000 ms after a level image appears, to hide the overlay.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideResult();
        }
    };
    /**
     * Set only from a fetched book detail and sent as the title on the homework completion route;
     * it stays null when startHomework is called without fetchPicBook.
     */
    private String bookName;

    /**
     * The overlay is built and added through the host view right away, so it exists before any
     * question or result is shown.
     */
    public HomeworkPresenterImpl(HomeworkView view, Activity activity) {
        super(view);
        this.activity = activity;
        createResultView(this.activity);
    }

    /**
     * Only shows loading on the host view; moving to the next question happens in onAnswer.
     */
    @Override
    public void onNext() {
        if (view != null) {
            view.showLoading();
        }
    }

    @Override
    public void onError(HomeworkContract.ErrorType errorType) {
        if (view != null) {
            if (errorType == HomeworkContract.ErrorType.NET_ERROR) {
                view.showNetError();
            } else if (errorType == HomeworkContract.ErrorType.SERVER_ERROR) {
                view.showServerError();
            }
        }
    }

    /**
     * resultTime is stamped at the call even when the display is delayed, so the 2000 ms tap guard
     * counts from here; any resultType other than 1 shows the level at once.
     */
    @Override
    public void showResult(int resultType, HomeworkContract.ResultLevel level) {
        //resultType为1时延迟1秒展示结果
        resultLevel = level;
        resultTime = System.currentTimeMillis();
        if (resultType == 1) {
            hideHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            showResultLevel(level);
        }
    }

    /**
     * NONE and any unmatched level hide the overlay straight away, which also stops the current
     * question presenter.
     */
    private void showResultLevel(HomeworkContract.ResultLevel level) {
        switch (level) {
            case OOPS:
                showLevelImage(R.drawable.result_notice_oops);
                break;
            case LISTEN_AGAIN:
                showLevelImage(R.drawable.result_notice_listen_again);
                break;
            case YOU_CAN_DO_BETTER:
                showLevelImage(R.drawable.result_notice_you_can_do_better);
                break;
            case GRATE_JOB:
                showLevelImage(R.drawable.result_notice_great_job);
                break;
            case EXCELLENT:
                showLevelImage(R.drawable.result_notice_excellent);
                break;
            case FANTASTIC:
                showLevelImage(R.drawable.result_notice_fantastic);
                break;
            case NONE:
            default:
                hideResult();
                break;
        }
    }

    /**
     * Removing the pending hide before posting a new one restarts the two-second timer, so a
     * second result keeps the overlay up for a full 2000 ms after the newer image.
     */
    private void showLevelImage(int drawableId) {
        levelImage.setImageResource(drawableId);
        rootView.setVisibility(View.VISIBLE);
        rootView.removeCallbacks(hideRunnable);
        rootView.postDelayed(hideRunnable, 2000);
    }

    /**
     * Reached from the auto-hide timer, from an accepted tap on the overlay, or from a NONE level;
     * each path ends the current question presenter through stop().
     */
    private void hideResult() {
        rootView.setVisibility(View.GONE);
        if (contractPresenter != null) {
            contractPresenter.stop();
        }
    }

    /**
     * Does nothing once detachView has cleared activity, and finishes without recording when
     * bookId is empty. Otherwise it records a non-null answer and advances: with 3 questions and
     * currentIndex 2, 2 + 1 >= 3 submits and finishes, while at index 0 it shows question 1.
     */
    @Override
    public void onAnswer(AnswerBean answer) {
        if (activity != null) {
            if (TextUtils.isEmpty(bookId)) {
                activity.finish();
            } else {
                if (answer != null) {
                    answers.add(answer);
                }
                if (currentIndex + 1 >= questions.size()) {
                    submitResult();
                    activity.finish();
                } else {
                    showQuestion(currentIndex + 1);
                }
            }
        }
    }

    /**
     * isHomeworkBook selects the route that submitResult uses; a later startHomework or
     * fetchPicBook overwrites the bookId set here.
     */
    public void setHomeworkInfo(String bookId, boolean isHomeworkBook) {
        this.bookId = bookId;
        this.isHomeworkBook = isHomeworkBook;
    }

    /**
     * The overlay is inflated without a parent, then added at full size and hidden. A tap counts
     * only 2000 ms after resultTime: for a delayed result called at t=0, the image appears at
     * t=1000, taps work from t=2000, and the timer hides it at t=3000.
     */
    private void createResultView(Context activity) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.homework_result_level_layout, null);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - resultTime > 2000) {
                    hideResult();
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.addView(rootView, params);
        rootView.setVisibility(View.GONE);

        levelImage = (ImageView) rootView.findViewById(R.id.homework_result_level_image);

    }

    /**
     * questionType is stored before trackEnter so that getViewTag reports the new question. The
     * fragment is cast to BaseHomeworkView, so every fragment from createFragment must implement
     * it; the presenter and view are then wired to each other and to this session.
     */
    private void bindQuestionType(QuestionType questionType) {
        this.questionType = questionType;
        fragment = createFragment(questionType);
        contractView = (BaseHomeworkView) fragment;
        contractPresenter = createPresenter(questionType, contractView);
        contractPresenter.setPresenter(this);
        contractView.setContractPresenter(contractPresenter);
        PageViewTracker.trackEnter(getViewTag());
    }

    /**
     * replace removes the previous question fragment from the container; commit schedules the
     * transaction rather than running it immediately.
     */
    private void showFragment() {
        if (view != null) {
            FragmentManager fragmentManager = view.getSupportFragmentManager2();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.homework_content_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Every presenter from createPresenter must extend BasePresenter for this cast to work.
     * trackExit runs before questionType is cleared, so the tag matches the question being left;
     * when nothing is bound, the tag is null.
     */
    private void releaseQuestion() {
        if (contractPresenter != null) {
            ((BasePresenter) contractPresenter).detachView();
            contractPresenter.setPresenter(null);
            contractPresenter = null;
        }
        if (contractView != null) {
            contractView.onViewReady();
            contractView = null;
        }
        fragment = null;
        PageViewTracker.trackExit(getViewTag());
        questionType = null;
    }

    /**
     * pauseQuestion and resumeQuestion forward to the current question presenter and do nothing
     * when none is bound.
     */
    public void pauseQuestion() {
        if (contractPresenter != null) {
            contractPresenter.pause();
        }
    }

    public void resumeQuestion() {
        if (contractPresenter != null) {
            contractPresenter.resume();
        }
    }

    public String getViewTag() {
        String tag = null;
        if (questionType == QuestionType.LISTEN_SINGLE_CHOOSE) {
            tag = "listen_single_choose_view";
        } else if (questionType == QuestionType.LISTEN_FOLLOW_READ) {
            tag = "follow_read_choose_view";
        }
        return tag;
    }

    /**
     * Steps the music stream up by one and caps it at the maximum: with max 15 and current 15, it
     * stays at 15. FLAG_SHOW_UI shows the system volume UI.
     */
    public void increaseVolume() {
        AudioManager audioManager = (AudioManager) BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            current = (current < max) ? (current + 1) : current;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Steps the music stream down by one and stops at 0.
     */
    public void decreaseVolume() {
        AudioManager audioManager = (AudioManager) BaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            current = current > 0 ? (current - 1) : current;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Releases the question while view is still attached, then clears activity so any late
     * onAnswer call is ignored.
     */
    @Override
    public void detachView() {
        releaseQuestion();
        activity = null;
        super.detachView();
    }

    /**
     * The cases here must match those in createFragment; the single-choice cast needs the fragment
     * built for that type to implement SingleChoiceView.
     */
    private HomeworkContract createPresenter(QuestionType questionType, BaseHomeworkView contractView) {
        HomeworkContract contractPresenter;
        switch (questionType) {
            case LISTEN_SINGLE_CHOOSE:
                contractPresenter = new ListenSingleChoosePresenter((SingleChoiceView) contractView, activity);
                break;
            case LISTEN_FOLLOW_READ:
                contractPresenter = new ListenFollowReadPresenter(contractView, activity);
                break;
            default:
                throw new RuntimeException("Question type not support!");
        }
        return contractPresenter;
    }

    private Fragment createFragment(QuestionType questionType) {
        Fragment fragment;
        switch (questionType) {
            case LISTEN_SINGLE_CHOOSE:
                fragment = new ListenSingleChooseFragment();
                break;
            case LISTEN_FOLLOW_READ:
                fragment = new ListenFollowReadFragment();
                break;
            default:
                throw new RuntimeException("Question type not support!");
        }
        return fragment;
    }

    /**
     * A null or empty list submits straight away and finishes. Otherwise a fresh answer list sized
     * to the questions is created and the first question is shown.
     */
    public void startHomework(String bookId, List<PicBookDetailBean.QuestionsBean> questions) {
        this.bookId = bookId;
        if (questions == null || questions.size() == 0) {
            submitResult();
            activity.finish();
        } else {
            this.questions = questions;
            this.answers = new ArrayList<>(this.questions.size());
            showQuestion(0);
        }
    }

    /**
     * Negative positions clamp to 0, and a position past the end submits and finishes. A question
     * that cannot be loaded is skipped by recursing: with three questions where index 1 has an
     * unknown type, showQuestion(1) moves on to showQuestion(2). Nothing happens once view is
     * gone.
     */
    private void showQuestion(int position) {
        if (view != null) {
            position = (position < 0) ? 0 : position;
            if (position >= questions.size()) {
                submitResult();
                activity.finish();
            } else {
                currentIndex = position;
                if (!loadCurrentQuestion()) {
                    showQuestion(position + 1);
                }
            }
        }
    }

    /**
     * The homework route carries bookId, plus bookName as the title; the other route sends bookId
     * as taskId with no title. Both routes carry the answers collected so far.
     */
    private void submitResult() {
        if (isHomeworkBook) {
            RouterManager.getInstance()
                    .buildPostcard("/picbook/homework/complete")
                    .withString("bookId", bookId)
                    .withString("title", bookName)
                    .withParcelableArrayList("answerList",answers)
                    .navigation();
        } else {
            RouterManager.getInstance()
                    .buildPostcard("/picbook/taskComplete")
                    .withString("taskId", bookId)
                    .withParcelableArrayList("answerList",answers)
                    .navigation();
        }

    }

    /**
     * A null question returns false and leaves the previous question bound. Otherwise the type
     * name is set and the previous question released before the type is checked, so an unknown
     * type code leaves nothing bound. Type 0 is single choice and type 1 is follow read.
     * isLastQuestion holds at the final index: with 3 questions, index 2 >= 2.
     */
    private boolean loadCurrentQuestion() {
        boolean result = false;
        PicBookDetailBean.QuestionsBean question = questions.get(currentIndex);
        if (question != null) {
            view.setTypeName(question.getType_cname());
            releaseQuestion();
            if (question.getType() == 0) {
                bindQuestionType(QuestionType.LISTEN_SINGLE_CHOOSE);
            } else if (question.getType() == 1) {
                bindQuestionType(QuestionType.LISTEN_FOLLOW_READ);
            } else {
                return result;
            }
            currentQuestion = question;
            showFragment();
            view.setProgress(currentIndex + 1, questions.size());
            view.onQuestionReady();
            contractPresenter.showQuestion(currentQuestion, currentIndex >= questions.size() - 1);
            result = true;
        }
        return result;
    }

    /**
     * With no question list yet, this refetches and returns that subscription. Otherwise it
     * re-sends the current question to the bound presenter and returns null; it throws when a list
     * exists but no presenter is bound.
     */
    public Subscription retry() {
        if (view == null) {
            return null;
        } else {
            if (questions == null) {
                return fetchPicBook(bookId);
            } else {
                if (contractPresenter != null) {
                    view.onQuestionReady();
                    contractPresenter.showQuestion(currentQuestion, currentIndex >= questions.size() - 1);
                } else {
                    throw new RuntimeException("Cannot retry when presenter is null!");
                }
            }
        }
        return null;
    }

    /**
     * taskId replaces bookId. API errors show the server error, and other errors show the net
     * error. On success, bookName is kept whenever a detail arrives; a missing or empty question
     * list shows the server error, and otherwise the session starts while view is still attached.
     */
    public Subscription fetchPicBook(String taskId) {
        bookId = taskId;
        return ApiClient.getClient(true).create(PicBookApi.class)
                .getPicBookExercise(bookId)
                .subscribe(new ApiSubscriber<PicBookDetailBean>(true) {
                    @Override
                    public boolean onApiError(int code, ErrorMessage msg) {
                        if (view != null)
                            view.showServerError();
                        return false;
                    }

                    @Override
                    public boolean onOtherError(Throwable e) {
                        if (view != null)
                            view.showNetError();
                        return true;

                    }

                    @Override
                    public void onSuccess(PicBookDetailBean bookDetail) {
                        if (bookDetail != null)
                            bookName = bookDetail.getName();
                        if (bookDetail == null || bookDetail.getQuestions() == null || bookDetail.getQuestions().size() == 0) {
                            if (view != null)
                                view.showServerError();
                        } else {
                            if (view != null)
                                startHomework(bookId, bookDetail.getQuestions());
                        }
                    }
                });
    }

    private enum QuestionType {

        LISTEN_SINGLE_CHOOSE,
        LISTEN_FOLLOW_READ,
    }
}

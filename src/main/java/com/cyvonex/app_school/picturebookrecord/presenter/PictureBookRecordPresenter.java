/*
 * Drives a picture-book reading screen: it loads a book's pages, plays each page's reference audio
 * or the learner's own recording, records and scores a reading per page, then uploads the kept
 * recordings and submits the result. loadBook fills picBookInfo and materials, and every later
 * page method reads them through currentMaterials at pageIndex, so loading must finish first. Two
 * small state enums, one for playback and one for recording, block overlapping actions.
 * submitRecords runs a chain: token fetch, one-at-a-time uploads, file sync, then the final
 * submission. A failure at any step is sent to analytics and the view is told playing has stopped.
 */
package com.cyvonex.app_school.picturebookrecord.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qiniu.android.http.ResponseInfo;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.app_school.ad.UuidUtils;
import com.cyvonex.app_school.analytics.ClickTracker;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.app_school.analytics.TriggerTracker.TriggerEvent;
import com.cyvonex.app_school.api.PicBookApi;
import com.cyvonex.app_school.base.BaseActivity;
import com.cyvonex.app_school.base.BaseApplication;
import com.cyvonex.app_school.bean.AudioRecordResult;
import com.cyvonex.app_school.bean.ErrorMessage;
import com.cyvonex.app_school.bean.PicBookTrackRequestInfo;
import com.cyvonex.app_school.bean.SharePlatformInfo;
import com.cyvonex.app_school.bean.SyncFileRequestInfo;
import com.cyvonex.app_school.bean.UploadFileInfo;
import com.cyvonex.app_school.cookies.LoginManager;
import com.cyvonex.app_school.homework.player.PlayerControl;
import com.cyvonex.app_school.mvp.BasePresenter;
import com.cyvonex.app_school.net.ApiClient;
import com.cyvonex.app_school.network.subscriber.ApiSubscriber;
import com.cyvonex.app_school.permission.PermissionHelper;
import com.cyvonex.app_school.picturebookinfo.PicBookInfoActivity;
import com.cyvonex.app_school.picturebookrecord.AiRecorder;
import com.cyvonex.app_school.picturebookrecord.contract.RecordView;
import com.cyvonex.app_school.picturebookrecord.model.AudioBookShareInfo;
import com.cyvonex.app_school.picturebookrecord.model.PicBookInfo;
import com.cyvonex.app_school.preferences.AppPreferences;
import com.cyvonex.app_school.share.ShareTarget;
import com.cyvonex.app_school.upload.UploadHelper;
import com.cyvonex.app_school.upload.UploadListener;
import com.cyvonex.app_school.upload.UploadTask;
import com.cyvonex.app_school.util.prefs.SpHelper;
import com.cyvonex.config.Logger;
import com.cyvonex.sensors.SensorsDataUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

/**
 * Every call on view below is guarded by a null check on view, so callbacks that arrive once view
 * is null are dropped.
 */
public class PictureBookRecordPresenter extends BasePresenter<RecordView> {

    /**
     * Book from the last successful loadBook; its id goes into the per-page score analytics event.
     */
    private PicBookInfo picBookInfo;
    /**
     * Page the user is on, set by the view; currentMaterials clamps it to the last page.
     */
    private int pageIndex;
    /**
     * Pages of the loaded book, null until loadBook succeeds; each page's record file carries the
     * recording, score, detail, token and upload hash, so the whole upload chain keeps its state
     * here.
     */
    private List<PicBookInfo.PicBookMaterials> materials;
    private BaseActivity baseActivity;
    private Context appContext;
    private String bookId;
    /**
     * At most one player exists at a time: createAudioPlayer releases the old one and stopPlayback
     * releases and clears it.
     */
    private PlayerControl audioPlayer;
    private PlayState playState = PlayState.NONE;
    private RecordState recordState = RecordState.NONE;
    private AiRecorder bookRecorder;
    private UploadHelper uploadManager;
    /**
     * 0 when the page's reference audio was started, 1 when the user's recording was; picks which
     * view update the player callbacks and stopPlayback make.
     */
    private int playTarget;
    /**
     * Set when submitTrack succeeds; shareTo reads its id.
     */
    private AudioBookShareInfo shareInfo;
    /**
     * Multiplier applied to estimateDuration to get the recording timeout.
     */
    private final float scoreRatio;
    /**
     * Lowest score at which a recording is kept on the page; lower-scoring recordings are deleted.
     */
    public final int scoreThreshold;
    /**
     * Chooses the evaluation or tape endpoints for loading and submitting, the recorder mode, and
     * whether starting a recording needs the network check.
     */
    private boolean isEvaluate = false;
    /**
     * When true, checkNetworkAllowed passes without asking the view.
     */
    private boolean ignoreNetwork = false;
    private String userId;

    /**
     * Reads the timeout multiplier and score threshold once, so later preference changes do not
     * reach this presenter, and deletes each file directly inside the airecords folder under the
     * app's files directory.
     */
    public PictureBookRecordPresenter(BaseActivity baseActivity, RecordView subView) {
        super(subView);
        this.baseActivity = baseActivity;
        this.appContext = baseActivity.getApplicationContext();
        this.scoreRatio = SpHelper.getFloat(AppPreferences.getInstance(BaseApplication.getInstance()).recordDurationMultiplier);
        this.scoreThreshold = SpHelper.getInt(AppPreferences.getInstance(BaseApplication.getInstance()).recordScoreThreshold);
        File file = new File(appContext.getFilesDir(), "airecords");
        if (file.exists()) {
            for (String fl : file.list()) {
                new File(file, fl).delete();
            }
        }
        // Passed to the recorder when it is first created.
        userId = String.valueOf(LoginManager.getInstance(appContext).getUserId());
    }

    /**
     * Fetches the book from the evaluation or tape endpoint depending on isEvaluate, and on
     * success stores it and its pages and shows it. The flag is stored before the request, so the
     * recording and submit paths use the same mode as the load.
     */
    public void loadBook(String id, boolean isEvaluate) {
        bookId = id;
        this.isEvaluate = isEvaluate;
        ApiSubscriber apiSubscriber = new ApiSubscriber(true) {
            @Override
            public void onNext(Object data) {
                handleBookInfo((PicBookInfo) data);
            }

            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                if (view != null) view.pauseBookAudio();
                // An API error with code 994 has its message shown and returns true; any other API
                // error returns false after pausing audio.
                if (errorMessage != null && errorMessage.getCode() == 994) {
                    if (view != null) view.showMessage(errorMessage.getErrmsg());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                if (view != null) view.playBookAudio();
                return true;
            }

            public void handleBookInfo(PicBookInfo bookInfo) {
                // A null book only pauses audio and leaves any earlier picBookInfo and materials
                // in place.
                if (bookInfo == null) {
                    if (view != null) view.pauseBookAudio();
                    return;
                }
                picBookInfo = bookInfo;
                materials = bookInfo.getMaterials();
                if (view != null) view.showBookInfo(bookInfo);
            }
        };
        Subscription subscription;
        if (isEvaluate) {
            subscription = ApiClient.getClient(true).create(PicBookApi.class).getPicBookEvaluation(id).subscribe(apiSubscriber);
        } else {
            subscription = ApiClient.getClient(true).create(PicBookApi.class).getPicBookTape(id).subscribe(apiSubscriber);
        }
        baseActivity.addSubscription(subscription);
    }

    public PicBookInfo getPicBookInfo() {
        return picBookInfo;
    }

    /**
     * Marks a page only when the index is within the list: with 5 pages, indices up to 4 are
     * marked and 5 is ignored; before the book loads nothing happens.
     */
    public void markImageLoaded(int pageIndex) {
        Logger.debug("PictureBookRecordWithoutACPresenter", "pic load  " + pageIndex);
        if (materials != null && materials.size() - 1 >= pageIndex) {
            materials.get(pageIndex).setImageLoaded(true);
        }
    }

    /**
     * Same bounds rule as markImageLoaded; false before the book loads.
     */
    public boolean isImageLoaded(int currentPage) {
        return materials != null && materials.size() - 1 >= currentPage && materials.get(currentPage).isImageLoaded();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Reads the current page through currentMaterials, so the book must already be loaded.
     */
    public boolean hasContent() {
        return !TextUtils.isEmpty(currentMaterials().getContent());
    }

    /**
     * True once a recording file is attached to the current page, which onResult does only for
     * scores at or above the threshold.
     */
    public boolean hasAudio() {
        return currentMaterials().getPicBookRecordFile().getAudioFile() != null;
    }

    /**
     * True while preparing, recording or stopping, not only during the recording itself.
     */
    public boolean isRecording() {
        return recordState != RecordState.NONE;
    }

    /**
     * Ignored while a player is preparing, while the user's recording plays, or in any recording
     * state; reference audio that is already playing is stopped first so it restarts. A page
     * without an audio URL, or a refused network check with code 0, ends the call before playback
     * starts.
     */
    public void playOriginalAudio() {
        if (playState == PlayState.PREPARING || playState == PlayState.RECORD_PLAYING) return;
        if (recordState != RecordState.NONE) return;
        if (playState == PlayState.AUDIO_PLAYING) {
            stopPlayback();
        }
        PicBookInfo.PicBookMaterials currentMaterials = currentMaterials();
        if (currentMaterials == null) return;
        String url = currentMaterials.getAudio_url();
        if (url == null) return;
        if (!checkNetworkAllowed(0)) return;
        startPlayback(url, 0);
    }

    /**
     * Returns early only when nothing is playing and no player exists. playTarget is not reset
     * here, so the view call reflects the last playback that was started.
     */
    public void stopPlayback() {
        if (playState == PlayState.NONE && audioPlayer == null) return;
        playState = PlayState.NONE;
        if (playTarget == 0) {
            if (view != null) view.closeRecord();
        } else {
            if (view != null) view.showPlayButton();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Plays the kept recording from its file path as target 1; there is no network check on this
     * path, and a missing or deleted file makes the call do nothing.
     */
    public void playRecording() {
        if (recordState != RecordState.NONE) return;
        if (playState != PlayState.NONE) stopPlayback();
        PicBookInfo.PicBookMaterials currentMaterials = currentMaterials();
        if (currentMaterials == null) return;
        File audioFile = currentMaterials.getPicBookRecordFile().getAudioFile();
        if (audioFile == null || !audioFile.exists()) return;

        startPlayback(audioFile.getAbsolutePath(), 1);
    }

    /**
     * Releases the player like stopPlayback; there is no resume, and the next play starts a new
     * player.
     */
    public void pausePlayback() {
        stopPlayback();
    }

    /**
     * Stops a running recording, or starts one for the current page. Taps while preparing or
     * stopping are ignored and any playback is stopped first. Starting in evaluation mode needs
     * the network check, and a permission result of 1 stops the start. The state goes to PREPARING
     * here, RECORDING in onStart, and back to NONE in onResult or onError.
     */
    public void toggleRecording() {
        if (recordState == RecordState.RECORD_STOPING || recordState == RecordState.PREPARING) return;
        if (playState != PlayState.NONE) stopPlayback();
        if (recordState == RecordState.RECORDING) {
            ClickTracker.track( new ClickTracker.ClickEvent("school_app_book_stoprecord"));
            stopRecording();
        } else {
            if (isEvaluate && !checkNetworkAllowed(1)) return;
            if (PermissionHelper.checkPermission(appContext, PermissionHelper.recordAudioPermission) == 1)  {
                if (view != null) view.showNetworkError();
                return;
            }
            recordState = RecordState.PREPARING;
            // -1 is shown until the recorder reports its real timeout in onStart.
            if (view != null) view.showDuration(-1);
            // The recorder is created once and reused, so its mode argument (0 for evaluation, 1
            // for tape) comes from isEvaluate at first creation.
            if (bookRecorder == null) bookRecorder = new AiRecorder(appContext, userId, isEvaluate ? 0 : 1);
            // For content "the cat sat", estimateDuration gives 3 × 600 + 2000 = 3800; with a
            // multiplier of 1.5 the timeout is 5700, and the cast drops any fraction.
            long timeout = (long) (estimateDuration(currentMaterials().getContent()) * scoreRatio);
            ClickTracker.track( new ClickTracker.ClickEvent("school_app_book_startrecord"));
            bookRecorder.startRecording(currentMaterials().getContent(), timeout, new AiRecorder.RecordCallback() {
                @Override
                public void onStart(long timeout) {
                    recordState = RecordState.RECORDING;
                    if (view != null) view.showDuration(timeout);
                }

                @Override
                public void onResult(File file, int score, String resultJson) {
                    recordState = RecordState.NONE;
                    if (file == null || !file.exists()) {
                        if (view != null) view.setRecordEnabled(false);
                        return;
                    }
                    File oldFile = currentMaterials().getPicBookRecordFile().getAudioFile();
                    Logger.debug("PictureBookRecordWithoutACPresenter", "getFileSize: " + fileLength(file));
                    // Files under 1024 bytes are deleted and recording is re-enabled; nothing is
                    // stored, shown or tracked, and the page keeps its earlier recording.
                    if (fileLength(file) < 1024) {
                        deleteFile(file);
                        if (view != null) view.setRecordEnabled(true);
                    } else {
                        // With a threshold of 60, a score of 60 replaces the page's recording,
                        // score and detail, while 59 deletes the new file and leaves the earlier
                        // one in place.
                        if (score >= scoreThreshold) {
                            // delete the old audio file
                            if (oldFile != null) deleteFile(oldFile);
                            // save the new audio file
                            currentMaterials().getPicBookRecordFile().setAudioFile(file);
                            int pageScore = score;
                            // Scores above 100 are stored as 0 with an empty result, so the detail
                            // becomes an empty string; showPage and the analytics event still
                            // receive the raw score.
                            if(score > 100){
                                pageScore = 0;
                                resultJson = "";
                            }
                            currentMaterials().getPicBookRecordFile().setDetail(buildScoreDetail(resultJson,pageScore));
                            currentMaterials().getPicBookRecordFile().setScrore(pageScore);
                        } else {
                            deleteFile(file);
                        }
                        if (view != null) view.showPage(score);
                        JSONObject jo = new JSONObject() ;
                        // A JSONException is swallowed and the event is still sent with whatever
                        // fields were added before it.
                        try {
                            jo.put("school_app_record_book_id", picBookInfo.getId());
                            jo.put("app_status_code", score);
                            jo.put("school_app_record_book_page_id", currentMaterials().getId());
                        } catch (JSONException e) {
                        }
                        SensorsDataUtils.trackEvent(BaseApplication.getInstance(), "school_app_book_fenshu" , jo);
                    }
                }

                @Override
                public void onError(int code, String reason) {
                    // Resetting the state lets the next toggleRecording start again.
                    recordState = RecordState.NONE;
                    if (view != null) view.setRecordEnabled(false);
                }

                @Override
                public void onVolume(int vol) {
                    // The volume level from the recorder is passed to showScore.
                    if (view != null) {
                        view.showScore(vol);
                    }
                }
            });
        }
    }

    /**
     * Reduces the recognizer result to an object with a detail array of score and word pairs plus
     * total_score, reading result.details[i].score and .char. For one detail with char "a" and
     * score 80 and a total of 80, it yields one entry with score 80 and word "a", and total_score
     * 80. Empty input, or any missing key or wrong type (which makes the org.json getters throw),
     * yields an empty string.
     */
    private String buildScoreDetail(String resultJson,int total_score){
        if(TextUtils.isEmpty(resultJson)){
            return "";
        }

        JSONObject scoreJson = new JSONObject();
        JSONArray detailJarry = new JSONArray();
        JSONObject detailJson;
        JSONObject root;
        try {
            root = new JSONObject(resultJson);
            if(root == null){
                return "";
            }
            JSONObject result = root.getJSONObject("result");
            if(result == null){
                return "";
            }
            JSONArray details = result.getJSONArray("details");
            if(details == null){
                return "";
            }

            JSONObject detail;
            for (int i = 0;i < details.length();i++){
                detail = details.getJSONObject(i);
                if(detail != null){
                    detailJson = new JSONObject();
                    detailJson.putOpt("score",detail.getInt("score"));
                    detailJson.putOpt("word",detail.getString("char"));
                    // Putting at index i keeps each entry at the same position as its source
                    // detail.
                    detailJarry.put(i,detailJson);
                }
            }
            scoreJson.putOpt("detail",detailJarry);
            scoreJson.putOpt("total_score",total_score);
            Logger.debug("PictureBookRecordWithoutACPresenter","resultJson: " + scoreJson.toString());
            return scoreJson.toString();
        } catch ( JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Does nothing when idle or already stopping. Setting RECORD_STOPING before asking the
     * recorder to stop blocks further toggles until onResult or onError resets the state; the
     * view's startRecording is called even when no recorder exists.
     */
    public void stopRecording() {
        if (recordState == RecordState.NONE || recordState == RecordState.RECORD_STOPING) return;
        if (bookRecorder != null) {
            recordState = RecordState.RECORD_STOPING;
            bookRecorder.stopRecording();
        }
        if (view != null) {
            view.startRecording();
        }
    }

    /**
     * Entry point of the upload chain: the network check with code 2, then fetchUploadTokens,
     * startUploads, uploadCallback, syncFiles and submitTrack in turn.
     */
    public void submitRecords() {
        if (!checkNetworkAllowed(2)) return;
        if (view != null) view.showUploading();
        fetchUploadTokens();
    }

    /**
     * Requests one token per page whose recording file still exists, named in page order; with no
     * such page it reports a failure and sends no request.
     */
    private void fetchUploadTokens() {
        ArrayList<String> fileNames = new ArrayList<>();
        File file;
        for (PicBookInfo.PicBookMaterials materials : materials) {
            file = materials.getPicBookRecordFile().getAudioFile();
            if (file == null || !file.exists()) continue;
            fileNames.add(file.getName());
        }
        if (fileNames.size() == 0) {
            reportFailure("get_token_failure", null);
            return;
        }
        UploadFileInfo fileInfo = new UploadFileInfo();
        fileInfo.setFileHostType("recorded_audio");
        fileInfo.setFileNames(fileNames);
        Subscription subscription = ApiClient.getClient(true).create(PicBookApi.class).getAudioBookUploadTokens(fileInfo).subscribe(new ApiSubscriber(true) {
            @Override
            public void onNext(Object data) {
                handleTokens((List<PicBookInfo.TokenInfo>) data);
            }

            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                reportFailure("get_token_failure", null);
                return false;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                reportFailure("get_token_failure", null);
                return true;
            }

            public void handleTokens(List<PicBookInfo.TokenInfo> tokenInfos) {
                if (tokenInfos == null || tokenInfos.size() == 0) {
                    reportFailure("get_token_failure", null);
                    return;
                }
                // The token list is kept on the presenter itself, outside this subscriber.
                PictureBookRecordPresenter.this.tokenInfos = tokenInfos;
                // tokens are handed out in order to the pages that have a recording
                for (int i = 0, j = 0; i < materials.size(); i++) {
                    File audioFile = materials.get(i).getPicBookRecordFile().getAudioFile();
                    if (audioFile == null || !audioFile.exists()) {
                        continue;
                    }
                    materials.get(i).getPicBookRecordFile().setTokenInfo(tokenInfos.get(j));
                    j++;
                }
                startUploads();
            }
        });
        baseActivity.addSubscription(subscription);
    }
    /**
     * Uploads run one at a time: each success stores the returned hash on the page whose token key
     * matches the task, then sends the next task, and after the last one calls syncFiles. With 3
     * tasks, the third success raises uploadIndex to 3, which resets it to 0 and starts the sync.
     * A failure reports the response and ends the chain, so later tasks are not sent.
     */
    private UploadListener uploadCallback = new UploadListener() {
        @Override
        public void onProgress(UploadTask uploadTask, double p) {
        }
        @Override
        public void onSuccess(UploadTask uploadTask, String hash) {
            uploadIndex++;
            for (PicBookInfo.PicBookMaterials materials : materials) {
                File file = materials.getPicBookRecordFile().getAudioFile();
                if (file == null || !file.exists()) continue;
                String key = materials.getPicBookRecordFile().getTokenInfo().getKey();
                if (uploadTask.getKey().equals(key)) {
                    materials.getPicBookRecordFile().setHash(hash);
                    break;
                }
            }
            if (uploadIndex >= uploadTasks.size()) {
                uploadIndex = 0;
                syncFiles();
            } else {
                uploadManager.upload(uploadTasks.get(uploadIndex), uploadCallback);
            }
        }
        @Override
        public void onFailure(UploadTask uploadTask, ResponseInfo responseInfo) {
            reportFailure("upload_failure", responseInfo.toString());
        }
    };
    /**
     * Builds one task per page with an existing recording, in page order, from that page's token
     * key, token and zone, then sends the first; tokens must already be attached by handleTokens.
     */
    private void startUploads() {
        uploadManager = UploadHelper.getInstance();
        uploadIndex = 0;
        uploadTasks = new ArrayList<>();
        for (PicBookInfo.PicBookMaterials materials : materials) {
            File file = materials.getPicBookRecordFile().getAudioFile();
            if (file == null || !file.exists()) continue;
            UploadTask uploadTask = new UploadTask(materials.getPicBookRecordFile().getAudioFile(),
                    materials.getPicBookRecordFile().getTokenInfo().getKey(),
                    materials.getPicBookRecordFile().getTokenInfo().getToken());
            uploadTask.setZone(materials.getPicBookRecordFile().getTokenInfo().getZone());
            uploadTasks.add(uploadTask);
        }
        uploadManager.upload(uploadTasks.get(uploadIndex), uploadCallback);
    }

    /**
     * Sends each recorded page's token id, upload hash and key so the uploaded files are
     * registered; success moves on to submitTrack, and an empty list reports a failure instead.
     */
    private void syncFiles() {
        File file;
        ArrayList<SyncFileRequestInfo.SyncFileBean> list = new ArrayList<>();
        for (PicBookInfo.PicBookMaterials materials : materials) {
            file = materials.getPicBookRecordFile().getAudioFile();
            if (file == null || !file.exists()) continue;
            list.add(new SyncFileRequestInfo.SyncFileBean(
                    materials.getPicBookRecordFile().getTokenInfo().getId(),
                    materials.getPicBookRecordFile().getHash(),
                    materials.getPicBookRecordFile().getTokenInfo().getKey()
            ));
        }
        if (list.size() == 0) {
            reportFailure("synchro_file_failure", null);
            return;
        }
        SyncFileRequestInfo synFileInfo = new SyncFileRequestInfo();
        synFileInfo.setList(list);
        Subscription subscription = ApiClient.getClient(true).create(PicBookApi.class).syncFiles(synFileInfo).subscribe(new ApiSubscriber(true) {
            @Override
            public void onNext(Object data) {
                handleSyncSuccess((Void) data);
            }

            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                reportFailure("synchro_file_failure", null);
                return false;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                reportFailure("synchro_file_failure", null);
                return true;
            }

            public void handleSyncSuccess(Void none) {
                submitTrack();
            }
        });
        baseActivity.addSubscription(subscription);
    }

    /**
     * Submits the book result to the evaluation or tape endpoint. It uses the session from
     * PicBookInfoActivity when set, otherwise a fresh random id, and the average score over all
     * pages.
     */
    private void submitTrack() {
        String session = PicBookInfoActivity.currentSession;
        if (session == null) session = UuidUtils.randomUuid();
        int score = averageScore();

        PicBookTrackRequestInfo requestInfo = new PicBookTrackRequestInfo();
        requestInfo.setScore(score);
        requestInfo.setUuid(session);
        requestInfo.setPages(buildRecordResults());

        ApiSubscriber subscriber = new ApiSubscriber(true) {
            @Override
            public void onNext(Object data) {
                handleShareInfo((AudioBookShareInfo) data);
            }

            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                if (!isEvaluate) {
                    if (errorMessage.getCode() == 750) {
                        if(view != null ){
                            Intent intent = new Intent("com.cyvonex.app_school.framework.mainActivity.receivePicturebookState");
                            intent.putExtra("id", bookId);
                            intent.putExtra("isCanrecord",false);
                            appContext.sendBroadcast(intent);
                            view.setPlaying(true);
                        }
                        reportUploadFailure("create_book_failure", "you has no space to save the record book.");
                        return true;
                    } else {
                        reportFailure("create_book_failure" , null);
                    }
                } else {
                    reportFailure("create_book_failure_with_evaluate" , null);
                }

                return false;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                // A null reason is logged as "unkown" by reportUploadFailure.
                reportFailure(null,null);
                return true;
            }
            public void handleShareInfo(AudioBookShareInfo info) {
                shareInfo = info;
                if (view != null) view.showShareInfo(info);
                TriggerTracker.track(new TriggerEvent("school_app_bookupload_success"));
            }
        };
        Subscription subscription;
        if (isEvaluate) {
            subscription = ApiClient.getClient(true).create(PicBookApi.class).submitEvaluation(bookId, requestInfo).subscribe(subscriber);
        } else {
            subscription = ApiClient.getClient(true).create(PicBookApi.class).submitTape(bookId, requestInfo).subscribe(subscriber);
        }
        baseActivity.addSubscription(subscription);
    }

    /**
     * Logs the failure to analytics, then tells the view playing has stopped.
     */
    private void reportFailure(String reason, String info) {
        reportUploadFailure(reason, info);
        if (view != null) view.setPlaying(false);
    }

    /**
     * Sums every page's stored score, recorded or not, and divides with integer division: scores
     * 90, 85 and 0 over 3 pages give 175 / 3 = 58.
     */
    public int averageScore() {
        int score = 0;
        for (PicBookInfo.PicBookMaterials pm : materials) {
            score += pm.getPicBookRecordFile().getScrore();
        }
        return score / materials.size();
    }

    /**
     * Builds one entry per page in page order; a page without a token sends a null file id, along
     * with whatever detail the page holds.
     */
    private ArrayList<AudioRecordResult> buildRecordResults() {
        ArrayList<AudioRecordResult> results = new ArrayList<>();
        for (PicBookInfo.PicBookMaterials pm : materials) {
            String eid = pm.getPicBookRecordFile().getTokenInfo() == null ? null : pm.getPicBookRecordFile().getTokenInfo().getId();
            String mid = pm.getId();
            String des = pm.getPicBookRecordFile().getDetail();
            AudioRecordResult result = new AudioRecordResult();
            result.setAssessment_detail(des);
            result.setPicbook_page_mid(mid);
            result.setStudent_audio_fid(eid);
            results.add(result);
        }
        return results;
    }

    /**
     * Maps each of the four share targets to a fixed platform code and reports the share for the
     * current shareInfo; any other target returns without a request. The response is ignored and
     * both error handlers return true.
     */
    public void shareTo(ShareTarget target) {
        String platform;
        switch (target) {
            case WECHAT:
                platform = "1";
                break;
            case WECHAT_TIMELINE:
                platform = "0";
                break;
            case QQ:
                platform = "3";
                break;
            case QQ_ZONE:
                platform = "2";
                break;
            default:
                return;
        }
        SharePlatformInfo info = new SharePlatformInfo();
        info.setSns(platform);
        Subscription subscription = ApiClient.getClient(true).create(PicBookApi.class)
                .shareAudiobook(shareInfo.getId(), info).subscribe(new ApiSubscriber(true) {
            @Override
            public void onNext(Object o) {
                handleShareSuccess((Void) o);
            }

            @Override
            public boolean onApiError(int code, ErrorMessage errorMessage) {
                return true;
            }

            @Override
            public boolean onOtherError(Throwable e) {
                return true;
            }

            public void handleShareSuccess(Void aVoid) {
            }
        });
        baseActivity.addSubscription(subscription);
    }

    public void setIgnoreNetwork(boolean ignoreNetwork) {
        this.ignoreNetwork = ignoreNetwork;
    }

    /**
     * The second stop call returns early because stopPlayback has already released the player and
     * cleared the state.
     */
    public void stopAll() {
        stopPlayback();
        stopRecording();
        pausePlayback();
    }

    /**
     * Besides stopping everything, detaches the view, releases the recorder and deletes every
     * page's recording file, so nothing recorded survives release.
     */
    public void release(){
        stopPlayback();
        pausePlayback();
        stopRecording();
        detachView();
        if (bookRecorder != null) bookRecorder.release();
        if(materials != null){
            for(PicBookInfo.PicBookMaterials motel : materials){
                deleteFile(motel.getPicBookRecordFile().getAudioFile());
            }
        }
    }

    /**
     * Clamps an index past the end to the last page: with 4 pages, index 6 returns page 3. Needs
     * materials loaded and non-empty.
     */
    private PicBookInfo.PicBookMaterials currentMaterials() {
        List<PicBookInfo.PicBookMaterials> materials = this.materials;
        int pageIndex = this.pageIndex;
        if (pageIndex >= materials.size()) {
            pageIndex = materials.size() - 1;
        }
        return materials.get(pageIndex);
    }

    /**
     * The state and target are set before the player is created, so its callbacks see the right
     * target.
     */
    private void startPlayback(String arg, int playTarget) {
        playState = PlayState.PREPARING;
        this.playTarget = playTarget;
        playUrl(arg);
    }

    private void playUrl(String url) {
        createAudioPlayer();
        audioPlayer.initAndStart(url);
    }

    private void createAudioPlayer() {
        // Releasing the previous player first keeps only one player alive.
        if (audioPlayer != null) audioPlayer.release();
        audioPlayer = new PlayerControl(appContext, playerListener);
    }

    // on a mobile (non-wifi) connection the view is asked to confirm first, unless the user already allowed it
    private boolean checkNetworkAllowed(int pageIndex) {
        if (ignoreNetwork || NetworkUtils.isWifiConnected(appContext.getApplicationContext()) || !NetworkUtils.isNetworkAvailable(appContext.getApplicationContext()))
            return true;
        if (view != null) view.showPageIndex(pageIndex);
        return false;
    }

    /**
     * Charges 600 per space-separated piece plus 2000, and 2000 for empty content; "a b" gives
     * 3200. Consecutive spaces create empty pieces that are still counted, so "a  b" gives 3800.
     */
    private long estimateDuration(String content) {
        if (TextUtils.isEmpty(content)) return 2000;
        String[] words = content.split(" ");
        return words.length * 600 + 2000;
    }

    private void deleteFile(File file) {
        if(file != null && file.exists()){
            file.delete();
        }
    }

    /**
     * A missing file counts as 0 bytes, so onResult treats it as too short.
     */
    private long fileLength(File file) {
        if (file == null || !file.exists()) return 0;
        return file.length();
    }

    /**
     * onPrepared moves to AUDIO_PLAYING or RECORD_PLAYING by playTarget; completion, failure and
     * error each reset the state to NONE, and the view call they make depends on the target.
     * onError returns true.
     */
    private PlayerControl.PlayerCallback playerListener = new PlayerControl.PlayerCallback() {
        @Override
        public void onPrepared(com.pili.pldroid.player.PLMediaPlayer mediaPlayer2) {
            if (playTarget == 0) {
                playState = PlayState.AUDIO_PLAYING;
                if (view != null) view.showAudioPlaying();
            } else {
                playState = PlayState.RECORD_PLAYING;
                if (view != null) view.hideLoading();
            }
        }

        @Override
        public void onCompletion(com.pili.pldroid.player.PLMediaPlayer mediaPlayer2) {
            if (playTarget == 0) {
                playState = PlayState.NONE;
                if (view != null) view.openPreview();
            } else {
                playState = PlayState.NONE;
                if (view != null) view.showPlayButton();
            }
        }

        @Override
        public void onPlayFailed() {
            if (playTarget == 0) {
                playState = PlayState.NONE;
                if (view != null) view.openShare();
            } else {
                playState = PlayState.NONE;
                if (view != null) view.showLoading();
            }
        }

        @Override
        public boolean onError(com.pili.pldroid.player.PLMediaPlayer mediaPlayer2, int i) {
            if (playTarget == 0) {
                playState = PlayState.NONE;
                if (view != null) view.openShare();
            } else {
                playState = PlayState.NONE;
                if (view != null) view.showLoading();
            }
            return true;
        }
    };
    /**
     * Built by startUploads and walked by uploadCallback, with uploadIndex pointing at the task in
     * flight.
     */
    private ArrayList<UploadTask> uploadTasks;
    private List<PicBookInfo.TokenInfo> tokenInfos;
    private int uploadIndex = 0;

    /**
     * PREPARING blocks playOriginalAudio until onPrepared moves to a playing state.
     */
    private enum PlayState {
        NONE,
        PREPARING,
        AUDIO_PLAYING,
        RECORD_PLAYING
    }

    /**
     * Any value other than NONE counts as recording for isRecording and blocks both play methods.
     */
    private enum RecordState {
        NONE,
        PREPARING,
        RECORDING,
        RECORD_STOPING
    }

    /**
     * Sends book_id, reason and info to analytics, replacing a null reason with "unkown" and a
     * null info with an empty string.
     */
    private void reportUploadFailure(String reason, String info) {
        if (reason == null) reason = "unkown";
        if (info == null) info = "";
        JSONObject jo = new JSONObject() ;
        try {
            jo.put("book_id", bookId);
            jo.put("reason", reason);
            jo.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SensorsDataUtils.trackEvent(BaseApplication.getInstance(), "school_app_bookupload_failure" , jo);
    }
}

/*
 * Runs one speech-scoring recording at a time on a cloud scoring engine and turns its replies into
 * a score or a negative error code for the caller. Construction sets up the shared engine
 * configuration and starts creating the engine in the background. startRecord calls that arrive
 * before creation finishes are queued and run once it completes. Engine callbacks run on the main
 * looper, where a 500 ms watchdog also checks the session and ends it on timeout. stopRecord only
 * asks the engine to stop; the final result still arrives through onAfterLaunch, onError or the
 * watchdog.
 */
package com.cyvonex.app_school.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreService;
import com.lanvatia.core.CoreType;
import com.lanvatia.core.Engine;
import com.lanvatia.core.OnCreateProcessListener;
import com.lanvatia.core.OnLaunchProcessListener;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.util.constant.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the Lanvatia scoring service behind one recording session at a time. recordState moves READY
 * -> RECORD -> (WAIT_TO_STOP) -> READY, and every engine callback is re-posted to the main looper
 * before it touches any of these fields.
 */
public class AcEngine {

    /**
     * Every engine callback and both watchdogs are posted here, so all mutable fields are only
     * touched from the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static AcEngine instance;
    /**
     * User id of the current singleton; a request with a different id replaces the instance.
     */
    private static String lastUserId;

    private String userId;
    private Engine engine;
    private CoreService coreService;

    private com.cyvonex.app_school.speech.AcEngine.RecordCallback callback;
    private com.cyvonex.app_school.speech.AcEngine.ReplayCallback replayCallback;

    private InitState initState = InitState.IDLE;
    private RecordState recordState = RecordState.READY;

    /**
     * Actions waiting for engine creation to finish; drained once on success or on failure.
     */
    private List<PendingAction> pendingActions = new ArrayList<>();

    /**
     * Set by the first real-time volume callback; with recordStarted it tells a silent lost
     * recording (-10) apart from other failures.
     */
    private boolean volumeReceived = false;

    /**
     * True once onBeforeLaunch has arrived for the current session.
     */
    private boolean recordStarted = false;
    /**
     * Watchdog ticks since onBeforeLaunch reset it; one tick is about 500 ms.
     */
    private int tickCount = 0;

    /**
     * Deadline base for the record watchdog, which gives up once elapsed time exceeds this plus
     * 20500 ms.
     */
    private long recordTimeout = 0;
    private long recordStartTime = 0;
    /**
     * True while a record session is being watched; cleared by whichever path ends the session
     * first, so later callbacks for it are ignored.
     */
    private boolean recordChecking = false;

    private long replayTimeout = 0;
    private long replayStartTime = 0;
    private boolean replayChecking = false;

    /**
     * Starts true so no stop is sent to the engine until a launch sets it false; guards against
     * sending recordStop twice.
     */
    private boolean recordStopped = true;
    private boolean replayStopped = true;

    /**
     * Record watchdog, re-posted every 500 ms while the session lasts. Example: the first timer
     * uses timeout 2000, so with no onBeforeLaunch the session is ended after more than 22500 ms.
     * On expiry it stops the engine if still running and reports -10 when recording began but no
     * volume ever arrived, otherwise -8.
     */
    private Runnable checkRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if (EngineConfig.debugEnabled) Log.e("ACEngine", "engine is running: " + engine.isRunning());
            // A stale tick from an ended session or a reset instance stops the re-posting chain
            // here.
            if (!recordChecking || (recordState != RecordState.RECORD && recordState != RecordState.WAIT_TO_STOP))
                return;

            tickCount += 1;

            long delta = System.currentTimeMillis() - recordStartTime;
            if (delta > recordTimeout + 20 * 1000 + 500) { // 20s max
                recordState = RecordState.READY;

                if (!recordStopped) {
                    if (engine.isRunning()) {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "checkRecordRunnable: recordStop()");
                        coreService.recordStop(engine);
                    }

                    recordStopped = true;
                }

                recordChecking = false;

                if (callback != null) {
                    if (recordStarted && !volumeReceived) {
                        callback.onError2(-10, "Record callback is missing!");
                    } else {
                        callback.onError2(-8, "Record callback is missing!");
                    }
                }
            } else {
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Replay watchdog with the same 500 ms polling; it ends replay once elapsed time exceeds
     * replayTimeout plus 500 ms (e.g. 3000 gives up after more than 3500 ms) and reports -8.
     */
    private Runnable checkReplayRunnable = new Runnable() {
        @Override
        public void run() {
            if (EngineConfig.debugEnabled) Log.e("ACEngine", "Check replay running!");
            if (!replayChecking || (recordState != RecordState.REPLAY && recordState != RecordState.WAIT_TO_STOP))
                return;

            long delta = System.currentTimeMillis() - replayStartTime;
            if (delta > replayTimeout + 500) {
                recordState = RecordState.READY;

                if (!replayStopped) {
                    coreService.replayStop();

                    replayStopped = true;
                }

                replayChecking = false;

                if (replayCallback != null) {
                    replayCallback.onReplayError(-8, "Replay callback is missing!");
                }
            } else {
                mainHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Error codes passed to onError2 by this class: -1 engine error or invalid state, -3 and -7
     * from the result's errId, -4 launch parameter failure, -5 stopped before start, -6 engine
     * creation failure, -8 timeout, -10 recording lost.
     */
    public interface RecordCallback {
        void onStart(long timeout);

        void onError2(int error, String message);

        void onResult(RecordFile file, int score, String message);
    }

    /**
     * Receives sound_intensity values from interim results, truncated to int.
     */
    public interface IntensityCallback {
        void onIntensity(int intensity);
    }

    public interface ReplayCallback {
        void onReplayError(int error, String reason);
    }

    public enum RecordType {
        WORD,
        SENTENCE,
        PARAGRAPH
    }

    private enum RecordState {
        READY,
        WAIT_TO_STOP,
        RECORD,
        REPLAY
    }

    private enum InitState {
        IDLE,
        INIT,
        READY
    }

    /**
     * Deferred work run when engine creation finishes; exactly one of the two methods is called
     * per queued action.
     */
    interface PendingAction {
        void onReady();

        void onFailed();
    }

    /**
     * Configuration must come before initCore, since the engine reads the shared config when it is
     * created.
     */
    private AcEngine(final Context context, String userId) {
        if (EngineConfig.debugEnabled) Log.e("ACEngine", "init user: " + userId);
        this.userId = userId;
        configureEngine(context, userId);

        coreService = CoreService.getInstance();
        initEngine(context);
    }

    /**
     * Double-checked locking: an instance is rebuilt when none exists or the user id changed
     * (TextUtils.equals treats two nulls as equal). The old instance is destroyed only after the
     * new one is published, so callers never see a null instance.
     */
    public static AcEngine getInstance(Context context, String userId) {
        if (instance == null || !TextUtils.equals(userId, lastUserId)) {
            synchronized (AcEngine.class) {
                AcEngine oldInstance = instance;
                if (instance == null || !TextUtils.equals(userId, lastUserId)) {
                    instance = new AcEngine(context, userId);
                    lastUserId = userId;

                    if (oldInstance != null) {
                        oldInstance.destroy();
                    }
                }
            }
        }

        return instance;
    }

    private void initEngine(final Context context) {
        initService(context, null);
    }

    /**
     * Returns at once when creation is done without running the action, so callers run their work
     * directly in that case. While creation is in flight, the action is only queued, so concurrent
     * requests share one initCore call. A failure resets state to IDLE so the next call retries.
     */
    private void initService(final Context context, final PendingAction action) {
        if (initState == InitState.READY) {
            return;
        }

        if (action != null) {
            pendingActions.add(action);
        }

        if (initState == InitState.INIT) {
            return;
        }

        initState = InitState.INIT;

        CoreCreateParam param = new CoreCreateParam(
                "wss://cloud.lanvatia.com:443", 5, 15, false
        );

        OnCreateProcessListener listener = new OnCreateProcessListener() {
            @Override
            public void onCompletion(final int pVoiceId, final Engine e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "initService onCompletion: " + pVoiceId);
                        engine = e;
                        initState = InitState.READY;
                        runPendingSuccess();
                    }
                });
            }

            @Override
            public void onError(final int pVoiceId, final ErrorCode.ErrorMsg msg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "initService onError: " + pVoiceId + " message: " + (msg == null ? "" : msg.toString()));
                        initState = InitState.IDLE;
                        runPendingFailure();
                    }
                });
            }
        };
        coreService.initCore(context, param, listener);
    }

    /**
     * The list is swapped out before iterating, so actions that queue new pending work add to a
     * fresh list instead of the one being iterated.
     */
    private void runPendingSuccess() {

        List<PendingAction> actions = pendingActions;
        pendingActions = new ArrayList<>();

        for (PendingAction action : actions) {
            action.onReady();
        }

    }

    private void runPendingFailure() {

        List<PendingAction> actions = pendingActions;
        pendingActions = new ArrayList<>();

        for (PendingAction action : actions) {
            action.onFailed();
        }

    }

    /**
     * Maps the record type to an engine core type; a null type falls through to the exception.
     * Returns false when another session is already active.
     */
    public boolean startRecord(Context context,
                               RecordType type,
                               String refText,
                               long timeout,
                               RecordCallback callback,
                               IntensityCallback intensityCallback) {

        CoreType coreType;
        if (type == RecordType.WORD) {
            coreType = CoreType.en_word_score;
        } else if (type == RecordType.SENTENCE) {
            coreType = CoreType.en_sent_score;
        } else if (type == RecordType.PARAGRAPH) {
            coreType = CoreType.en_pred_score;
        } else {
            throw new RuntimeException("Record core type not support!");
        }

        return tryStartRecord(context, coreType, refText, timeout, callback, intensityCallback);

    }

    /**
     * Claims the RECORD state before waiting for creation, so a second start is rejected while the
     * engine is still being created. Returning true only means the request was accepted; creation
     * failure is reported later as -6.
     */
    private boolean tryStartRecord(final Context context,
                                   final CoreType type,
                                   final String refText,
                                   final long timeout,
                                   final RecordCallback callback,
                                   final IntensityCallback intensityCallback) {

        if (recordState != RecordState.READY)
            return false;

        recordState = RecordState.RECORD;

        if (initState != InitState.READY) {
            PendingAction action = new PendingAction() {
                @Override
                public void onReady() {
                    recordStartInternal2(context, type, refText, timeout, callback, intensityCallback);
                }

                @Override
                public void onFailed() {
                    recordState = RecordState.READY;
                    if (callback != null)
                        callback.onError2(-6, "Init service failed!");
                }
            };
            initService(context, action);
        } else {
            recordStartInternal2(context, type, refText, timeout, callback, intensityCallback);
        }

        return true;

    }

    /**
     * Runs either directly or after deferred creation, so the state may have changed since the
     * start was accepted. WAIT_TO_STOP here means stopRecord came during creation, and the request
     * is reported as -5 instead of launched. Errors are posted rather than called directly, so the
     * callback never runs inside startRecord.
     */
    private void recordStartInternal2(final Context context,
                                      final CoreType type,
                                      final String refText,
                                      final long timeout,
                                      final RecordCallback callback,
                                      final IntensityCallback intensityCallback) {

        if (this.recordState == RecordState.READY || this.recordState == RecordState.REPLAY) {
            throw new RuntimeException("Invalid status in recordStartInternal()");
        } else if (this.recordState != RecordState.RECORD) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordState = RecordState.READY;
                    if (callback != null)
                        callback.onError2(-5, "Service stopped before start!");
                }
            });
            return;
        }

        // A throw from the parameter constructor is swallowed so the caller gets a -4 callback
        // instead of an exception.
        CoreLaunchParam param = null;

        try {
            param = new CoreLaunchParam(true, type, refText, false);
        } catch (Throwable e) {
            if (EngineConfig.debugEnabled) e.printStackTrace();
        }

        if (param == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recordState = RecordState.READY;
                    if (callback != null)
                        callback.onError2(-4, "Launch param create error!");
                }
            });
            return;
        }

        param.getRequest().setRank(EngineConfig.defaultRank);
        // Interim intensity results are requested only when a listener exists; otherwise every
        // onAfterLaunch is treated as final.
        param.setSoundIntensityEnable(intensityCallback != null);

        // Reset per session so flags from a previous recording don't leak into the lost-recording
        // check.
        recordStopped = false;
        volumeReceived = false;

        recordStarted = false;

        startRecordTimer(2000, callback); // 录音准备时间

        // The listener's methods come from the engine, so each body is re-posted to the main
        // looper before touching shared fields.
        coreService.recordStart(context, engine, timeout, param, new OnLaunchProcessListener() {

            @Override
            public void onBeforeLaunch(final long sessionId) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "recordStartInternal onBeforeLaunch: " + sessionId);
                        tickCount = 0;

                        recordStarted = true;

                        // The value handed to onBeforeLaunch replaces the 2000 ms start-up
                        // deadline, and is also passed to onStart as the timeout.
                        startRecordTimer(sessionId, callback);
                        if (callback != null)
                            callback.onStart(sessionId);
                    }
                });
            }

            @Override
            public void onRealTimeVolume(final double volume) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "recordStartInternal onRealTimeVolume: " + volume);
                        volumeReceived = true;
                    }
                });
            }

            @Override
            public void onAfterLaunch(final int code, final JsonResult result, final RecordFile audio) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "recordStartInternal onAfterLaunch: " + code + " result: " + (result == null ? "" : result.toString()));
                        // Ignored when the session already ended, for example after the watchdog
                        // fired.
                        if (!recordChecking)
                            return;

                        // Reached when the instance was reset, e.g. by destroy, while recording;
                        // the engine is stopped and -1 reported.
                        if (recordState != RecordState.RECORD && recordState != RecordState.WAIT_TO_STOP) {
                            recordState = RecordState.READY;

                            if (!recordStopped) {
                                if (engine.isRunning()) {
                                    if (EngineConfig.debugEnabled) Log.e("ACEngine", "onAfterLaunch: recordStop()");
                                    coreService.recordStop(engine);
                                }

                                recordStopped = true;
                            }

                            recordChecking = false;

                            if (callback != null)
                                callback.onError2(-1, "invalid progress state");
                            return;
                        }

                        // An interim result carrying sound_intensity of 0 or more is forwarded and
                        // the session stays open; a missing value parses as -1 and falls through
                        // as the final result.
                        if (intensityCallback != null) {
                            int intensity = parseSoundIntensity(result);
                            if (intensity >= 0) {
                                intensityCallback.onIntensity(intensity);
                                return;
                            }
                        }

                        recordState = RecordState.READY;
                        if (!recordStopped) {
                            if (engine.isRunning()) {
                                if (EngineConfig.debugEnabled) Log.e("ACEngine", "onAfterLaunch: recordStop()");
                                coreService.recordStop(engine);
                            }

                            recordStopped = true;
                        }

                        recordChecking = false;

                        int score = parseResultScore(type, result);
                        String message = result == null ? "" : result.toString();

                        if (callback != null) {
                            // tickCount > 1 means the watchdog ran at least twice (about 1 s)
                            // after onBeforeLaunch without any volume callback.
                            if (recordStarted && !volumeReceived && tickCount > 1) {
                                callback.onError2(-10, message); //回调丢失
                            } else {
                                if (score >= 0) {
                                    callback.onResult(audio, score, message);
                                } else {
                                    // Negative parsed scores (-1, -3, -7) are passed on unchanged
                                    // as error codes.
                                    callback.onError2(score, message);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final int code, final ErrorCode.ErrorMsg msg) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (EngineConfig.debugEnabled) Log.e("ACEngine", "recordStartInternal onError: " + code + " message: " + (msg == null ? "" : msg.toString()));
                        if (!recordChecking)
                            return;

                        if (recordState != RecordState.RECORD && recordState != RecordState.WAIT_TO_STOP) {
                            recordState = RecordState.READY;

                            if (!recordStopped) {
                                if (engine.isRunning()) {
                                    if (EngineConfig.debugEnabled) Log.e("ACEngine", "onAfterLaunch: recordStop()");
                                    coreService.recordStop(engine);
                                }

                                recordStopped = true;
                            }

                            recordChecking = false;

                            if (callback != null)
                                callback.onError2(-1, "invalid progress state");
                            return;
                        }

                        recordState = RecordState.READY;
                        if (!recordStopped) {
                            if (engine.isRunning()) {
                                if (EngineConfig.debugEnabled) Log.e("ACEngine", "onError: recordStop()");
                                coreService.recordStop(engine);
                            }

                            recordStopped = true;
                        }

                        recordChecking = false;

                        if (callback != null) {
                            String message = msg == null ? "" : msg.toString();

                            // Engine code 923011 is reported as -10, the same as a started
                            // recording that never produced volume.
                            if (code == 923011 || (recordStarted && !volumeReceived && tickCount > 1)) {
                                callback.onError2(-10, message); //录音丢失
                            } else {
                                callback.onError2(-1, message); //系统错误
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The callback is stored in a field because the watchdog reports through it. Existing ticks
     * are removed first so only one watchdog chain runs at a time.
     */
    private void startRecordTimer(long timeout, RecordCallback callback) {
        recordTimeout = timeout;
        recordStartTime = System.currentTimeMillis();
        recordChecking = true;

        this.callback = callback;
        mainHandler.removeCallbacks(checkRecordRunnable);
        mainHandler.postDelayed(checkRecordRunnable, 500);
    }

    /**
     * Only moves RECORD to WAIT_TO_STOP; the session stays watched until a final callback or the
     * watchdog ends it. If creation is still pending, no stop is sent and recordStartInternal2
     * later reports -5.
     */
    public void stopRecord() {

        if (recordState != RecordState.RECORD)
            return;

        recordState = RecordState.WAIT_TO_STOP;

        if (initState == InitState.READY && !recordStopped) {
            if (engine.isRunning()) {
                if (EngineConfig.debugEnabled) Log.e("ACEngine", "recordStop: recordStop()");
                coreService.recordStop(engine);
            }

            recordStopped = true;
        }

    }

    /**
     * Returns -1 when the result or its text is missing, the JSON is malformed or the key is
     * absent; e.g. 42.7 becomes 42.
     */
    private int parseSoundIntensity(JsonResult result) {
        int intensity = -1;
        if (result == null || result.getJsonText() == null) {
            return intensity;
        }

        try {
            JSONObject body = new JSONObject(result.getJsonText());
            intensity = (int) body.optDouble("sound_intensity", -1);
        } catch (JSONException e) {
            // do nothing.
        }

        return intensity;
    }

    /**
     * Sentence and paragraph results share one parser; other core types, which startRecord never
     * produces, get -2.
     */
    private int parseResultScore(CoreType type, JsonResult result) {
        switch (type) {
            case en_word_score:
                return parseWordResult(result);
            case en_sent_score:
                return parseSentenceResult(result);
            case en_pred_score:
                return parseSentenceResult(result);
        }

        return -2;
    }

    private int parseWordResult(JsonResult result) {
        int retVal = -1;

        if (result != null && result.getJsonText() != null) {
            if (EngineConfig.debugEnabled) Log.e("ACEngine", "handleWordResult: jsonType = " + result.getJsonType());

            String jsonText = result.getJsonText();
            retVal = parseWordScore(jsonText);
        }

        return retVal;
    }

    /**
     * Returns result.overall when it is 0 or more, e.g. {"result":{"overall":85}} gives 85;
     * otherwise falls back to errId, and malformed JSON gives -1.
     */
    private int parseWordScore(String jsonText) {
        int score = -1;

        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            JSONObject resultObject = jsonObject.optJSONObject("result");
            if (resultObject != null) {
                score = resultObject.optInt("overall", -1);
                if (score >= 0) {
                    return score;
                }
            }

            score = parseErrorCode(jsonObject);
        } catch (JSONException e) {
            score = -1;
        }

        return score;
    }

    private int parseSentenceResult(JsonResult result) {
        int retVal = -1;

        if (result != null && result.getJsonText() != null) {
            if (EngineConfig.debugEnabled) Log.e("ACEngine", "handleSentenceResult: jsonType = " + result.getJsonType());

            String jsonText = result.getJsonText();
            retVal = parseSentenceScore(jsonText);
        }

        return retVal;
    }

    /**
     * Same rules as the word parser: a non-negative result.overall wins, then errId, and malformed
     * JSON gives -1.
     */
    private int parseSentenceScore(String jsonText) {
        int score = -1;

        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            JSONObject resultObject = jsonObject.optJSONObject("result");
            if (resultObject != null) {
                score = resultObject.optInt("overall", -1);
                if (score >= 0) {
                    return score;
                }
            }

            score = parseErrorCode(jsonObject);
        } catch (JSONException e) {
            score = -1;
        }

        return score;
    }

    /**
     * errId 60010 maps to -3 and 60015 to -7; any other or missing errId gives -1.
     */
    private int parseErrorCode(JSONObject jsonObject) {
        int score = -1;

        int errorCode = jsonObject.optInt("errId", -1);
        if (errorCode == 60010) {
            score = -3;
        } else if (errorCode == 60015) {
            score = -7;
        }

        return score;
    }

    /**
     * Shared by every instance, so the full setup runs once per process.
     */
    private static boolean configured = false;

    /**
     * The config object is a shared singleton; after the first call only the user id is updated,
     * so a new instance for another user reuses keys, provision file and record directory.
     */
    private static void configureEngine(Context context, String userId) {
        AIConfig config = AIConfig.getInstance();

        if (configured) {
            config.setUserId(userId);
            return;
        }

        config.setAppKey("YOUR_APP_KEY");
        config.setSecretKey("YOUR_SECRET_KEY");
        config.setUserId(userId);
        config.setDebugEnable(EngineConfig.debugEnabled);// 是否开启调试日志输出
        config.setProvisionFile(getProvisionFile(context).getAbsolutePath());

        // Recorded audio goes under the app's private files directory, which is created on first
        // use.
        File recordDir = new File(context.getFilesDir(), "airecords");
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
        config.setRecordFilePath(recordDir.getAbsolutePath());// 录音文件输出目录

        configured = true;
    }

    /**
     * Resetting recordState makes any callback still arriving for this instance take the
     * invalid-state branch and report -1.
     */
    public void destroy() {
        initState = InitState.IDLE;
        recordState = RecordState.READY;

        if (engine != null) {
            engine.destory();
        }
    }

    /**
     * Reuses the provision file in the app files directory when its digest matches; otherwise it
     * is copied from assets. The lock keeps two callers from writing the file at once.
     */
    private static File getProvisionFile(Context context) {
        synchronized (provisionLock) {
            File targetFile = new File(context.getFilesDir(), "aiengine.provision");
            if (targetFile.exists() && checkProvisionFile(targetFile)) {
                return targetFile;
            }

            return copyProvisionFile(context, targetFile);
        }
    }

    /**
     * Static initialization runs in textual order before any static method is called, so the lock
     * exists before getProvisionFile uses it.
     */
    private static final Object provisionLock = new Object();

    /**
     * Computes the MD5 digest of the file in 1 KB chunks and compares its lowercase hex form to a
     * fixed value. In debug mode a mismatch throws, but the catch below turns that into a printed
     * stack trace and false.
     */
    private static boolean checkProvisionFile(File targetFile) {
        InputStream is = null;

        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            is = new FileInputStream(targetFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) >= 0) {
                msgDigest.update(Arrays.copyOf(buffer, len));
            }
            // Signum 1 makes the digest bytes read as a non-negative number before hex conversion.
            BigInteger bi = new BigInteger(1, msgDigest.digest());
            String md5 = bi.toString(16);
            if (EngineConfig.debugEnabled) Log.e("ACEngine", "checkProvisionFile: md5 = " + md5);
            boolean isPassed = TextUtils.equals(md5.toLowerCase(), "4256db40e8890ac234fc350b11f41ea3");
            if (EngineConfig.debugEnabled && !isPassed) {
                throw new RuntimeException("Provision file md5 is wrong! Please check Config.PROVISION_FILE_MD5 match the file or not!");
            }
            return isPassed;
        } catch (Exception e) {
            if (EngineConfig.debugEnabled) e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Overwrites the target with the bundled asset in 1 KB chunks and returns the target file in
     * every case; copy errors are only printed in debug mode.
     */
    private static File copyProvisionFile(Context context, File targetFile) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open("aiengine/aiengine.provision");
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) >= 0) {
                fos.write(buffer, 0, len);
                fos.flush();
            }
        } catch (Exception e) {
            if (EngineConfig.debugEnabled) e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }

        return targetFile;
    }

}

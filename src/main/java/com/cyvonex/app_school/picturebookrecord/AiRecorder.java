/*
 * Records a spoken sentence in one of two modes chosen at construction. Mode 0 hands the recording
 * to the book's AcEngine, which reports a score; any other mode records to an mp3 file through
 * AudioRecordManager and stops it after the requested time. Both paths translate their engine
 * callbacks into one RecordCallback for start, volume, error and result. stopRecording routes to
 * the same engine that startRecording used, and release cancels a pending timed stop and drops the
 * online engine. Errors in mode 0 are also sent as an analytics event carrying the error number.
 */
package com.cyvonex.app_school.picturebookrecord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvatia.cube.output.RecordFile;
import com.cyvonex.app_school.audio.AudioRecordManager;
import com.cyvonex.app_school.speech.AcEngine;
import com.cyvonex.sensors.SensorsDataUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AiRecorder {
    /**
     * Main-thread handler, used only to schedule stopRunnable for online recordings.
     */
    private Handler handler;
    /**
     * The online-mode recorder; it is created lazily on the first online start and set to null by
     * release, so the next start builds a fresh one.
     */
    private AudioRecordManager engine;
    private Context appContext;
    private int mode = 0;
    private String bookId;

    public AiRecorder(Context context, String bookId, int mode) {
        handler = new Handler(Looper.getMainLooper());
        // Only the application context is kept, so a short-lived context passed in is not
        // retained.
        appContext = context.getApplicationContext();
        this.bookId = bookId;
        this.mode = mode;
    }

    /**
     * timeMs is the recording limit in both modes; tokenId is used only in mode 0 and is ignored
     * otherwise.
     */
    public void startRecording(String tokenId, long timeMs, RecordCallback callback) {
        if (mode == 0) {
            startLocalRecord(tokenId, timeMs, callback);
        } else {
            startOnlineRecord(timeMs, callback);
        }
    }

    private void startLocalRecord(String tokenId, long timeMs, RecordCallback callback) {
        AcEngine.getInstance(appContext, bookId)
                .startRecord(appContext, AcEngine.RecordType.SENTENCE, tokenId, timeMs,
                        new AcEngine.RecordCallback() {
                            @Override
                            public void onStart(long duration) {
                                if (callback != null) {
                                    callback.onStart(duration);
                                }
                            }

                            @Override
                            public void onResult(RecordFile recordFile, int score, String intensity) {
                                if (callback != null) {
                                    // A null RecordFile still produces a result callback, with the
                                    // file set to null.
                                    File file = recordFile != null ? recordFile.getRecordFile() : null;
                                    callback.onResult(file, score, intensity);
                                }
                            }

                            @Override
                            public void onError2(int errNo, String errInfo) {
                                if (callback != null) {
                                    callback.onError(errNo, errInfo);
                                }
                                // The error event is tracked even when no callback is registered.
                                JSONObject props = new JSONObject();
                                try {
                                    props.put("err_no", errNo);
                                    SensorsDataUtils.trackEvent(appContext.getApplicationContext(), "school_app_book_record_error", props);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new AcEngine.IntensityCallback() {
                            @Override
                            public void onIntensity(int intensity) {
                                if (callback != null) {
                                    callback.onVolume(intensity);
                                }
                            }
                        });
    }

    private void startOnlineRecord(long timeMs, RecordCallback callback) {
        if (engine == null) {
            initEngine();
        }

        // The listener is replaced on every start, so any later events from an earlier start reach
        // the newest callback.
        engine.setListener(new AudioRecordManager.RecordListener() {
            @Override
            public void onFileError() {
                if (callback != null) {
                    // -101 is this class's own code for an output-file failure, passed through the
                    // common onError path.
                    callback.onError(-101, "init failed");
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart(timeMs);
                }
                // 定时停止
                handler.removeCallbacks(stopRunnable);
                // With timeMs 5000, stopRecording runs 5 s after the engine reports that it
                // started, not 5 s after start() was called.
                handler.postDelayed(stopRunnable, timeMs);
            }

            @Override
            public void onVolumeChanged(int volume) {
                if (callback != null) {
                    callback.onVolume(volume);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onFinished(File file) {
                // A finish before the timer fires cancels the timer, so this recording's timer
                // cannot stop a later recording.
                handler.removeCallbacks(stopRunnable);
                if (callback != null) {
                    // Online recordings carry no score; resultCode is the fixed 101 and the
                    // message is null.
                    callback.onResult(file, 101, null);
                }
            }
        });
        // Each start writes a new file named after the current epoch milliseconds.
        engine.start(createOutputFile());
    }

    /**
     * Goes through stopRecording and therefore through mode; it is only posted from the online
     * path.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };


    private void initEngine() {
        engine = new AudioRecordManager();
    }

    public void stopRecording() {
        if (mode == 0) {
            stopLocalRecord();
        } else {
            stopEngine();
        }
    }

    private void stopLocalRecord() {
        AcEngine.getInstance(appContext, bookId).stopRecord();
    }

    private void stopEngine() {
        if (engine != null) {
            engine.stop();
        }
    }

    public void release() {
        // This cancels a queued stop, stops a recording in progress, then drops the reference.
        handler.removeCallbacks(stopRunnable);
        stopEngine();
        // Setting the engine to null forces startOnlineRecord to create a new AudioRecordManager
        // next time; release does not call AcEngine.stopRecord for mode 0.
        engine = null;
    }

    private File createOutputFile() {
        // The directory sits under the app's private files dir and is created on demand at each
        // online start if it is absent.
        File file = new File(appContext.getFilesDir(), "airecords");
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, String.valueOf(System.currentTimeMillis()) + ".mp3");
    }

    /**
     * In mode 0 resultCode carries the AcEngine score and resultMessage the intensity text; in
     * online mode they are 101 and null.
     */
    public interface RecordCallback {
        void onStart(long duration);

        void onVolume(int volume);

        void onError(int code, String message);

        void onResult(File file, int resultCode, String resultMessage);
    }
}

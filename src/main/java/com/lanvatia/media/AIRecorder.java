/*
 * Records 16 kHz mono 16-bit PCM from the device microphone through AudioRecord and feeds it to a
 * LameThread that writes encoded audio to a file. start() calls initRecorder at most three times
 * until the AudioRecord is initialized. It then launches a RecordTask thread and spins until that
 * thread sets running and the recorder reports recording. stop() sets isInterrupted, clears
 * running and joins the record thread. After a stop, reset() must clear isInterrupted before
 * start() works again. The fields recorder, lameThread, buffer, running and isInterrupted are
 * package-visible and shared with RecordTask.
 */
package com.lanvatia.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;
import android.util.Log;

import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.TraceLogger;
import com.lanvatia.lame.LameThread;
import com.lanvatia.lame.LameProxy;

import java.io.File;
import java.io.FileNotFoundException;

public final class AIRecorder {
    private static final String TAG = "AIRecorder";
    /**
     * RecordTask starts, reads, stops and releases this recorder, then sets it to null, which
     * makes the next start() re-initialize it.
     */
    AudioRecord recorder;
    LameThread lameThread;
    /**
     * Allocated by initRecorder with recordBufferSize elements; RecordTask reads samples into it
     * and hands it to the encoder.
     */
    short[] buffer;
    private Thread thread;
    private final int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private final int sampleRateInHz = 16000;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private final int lameQuality = 5;
    private final int lameChannel = 1;
    private final int lameOutBitrate = 32;
    /**
     * Milliseconds of audio the record buffer must at least hold: 50 ms at 16000 Hz with 2 bytes
     * per sample is 1600 bytes.
     */
    private int interval = 50;

    /**
     * Volatile because start() polls it and stop() clears it on the caller's thread, while
     * RecordTask sets it and loops on it.
     */
    volatile boolean running;
    /**
     * Set by stop() and cleared only by reset(); while it is set, start() returns -1, and a
     * RecordTask that has not begun deletes the file and releases the recorder instead of
     * recording.
     */
    boolean isInterrupted;

    /**
     * Index into the current thread's stack trace that picks the frame whose class, method, file
     * and line are written to the trace log.
     */
    int medStackIndex = 2;

    public AIRecorder() {
    }

    public boolean isRunning() {
        return running;
    }

    private void initRecorder(File recordFile) {
        Log.i(TAG, "initRecorder");
        int lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                .getLineNumber();
        String className = Thread.currentThread().getStackTrace()[medStackIndex]
                .getClassName();
        String fileName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getFileName();
        String methodName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getMethodName();
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(className + "." + methodName).append(
                "(" + fileName + ":" + lineno + ")");
        TraceLogger.trace(null, logBuilder.append(
                " " + methodName + " invokes.").toString());
        try {
            // Cleared so that start()'s wait loop cannot see a stale true left by an earlier
            // recording.
            running = false;
            // 16000 samples per second times 16 bits divided by 8 is 32000 bytes per second, so
            // with interval 50 intervalBytes is 1600.
            final int bytesInOneSecond = sampleRateInHz * 16 / 8;
            final int MPEG_MIN_BYTES_PER_FRAME = 160;

            final int intervalBytes = bytesInOneSecond * interval / 1000;
            int recordBufferSize = Math.max(
                    AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                            audioFormat), intervalBytes);
            // m is the buffer size in 16-bit samples, rounded up to a multiple of 160 and doubled
            // back to bytes. For example, 1700 bytes gives m 850, which rounds to 960, so the size
            // becomes 1920. A size of 1600 gives m 800, already a multiple, so it is unchanged.
            int m = recordBufferSize / 2;
            if (m % MPEG_MIN_BYTES_PER_FRAME != 0) {
                recordBufferSize = (MPEG_MIN_BYTES_PER_FRAME - m
                        % MPEG_MIN_BYTES_PER_FRAME + m) * 2;
            }

            // Any earlier AudioRecord is released before a new one replaces it, so its native
            // resources are freed on each retry.
            if (recorder != null) {
                recorder.release();
            }
            // An encoder left by an earlier try is stopped, and waited for, before LameProxy.init
            // below resets the encoder that they share.
            if (lameThread != null && lameThread.isAlive()) {
                Message.obtain(lameThread.getHandler(), LameThread.PROCESS_STOP).sendToTarget();
                try {
                    lameThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The new recorder may report a state other than STATE_INITIALIZED; start() checks
            // that and retries.
            recorder = new AudioRecord(audioSource, sampleRateInHz,
                    channelConfig, audioFormat, recordBufferSize);

            buffer = new short[recordBufferSize];

            // The LameThread constructor is the call here that can throw FileNotFoundException,
            // which is caught below.
            lameThread = new LameThread(recordFile, recordBufferSize);
            lameThread.start();
            // The recorder calls lameThread back on its handler's thread every 160 frames.
            recorder.setRecordPositionUpdateListener(lameThread,
                    lameThread.getHandler());
            recorder.setPositionNotificationPeriod(MPEG_MIN_BYTES_PER_FRAME);
            // Input and output rates are both 16000 Hz, with one channel, an output bit rate of 32
            // and quality 5. This runs after the new lameThread has started and after any old one
            // has been joined.
            LameProxy.init(sampleRateInHz, lameChannel, sampleRateInHz,
                    lameOutBitrate, lameQuality);
        } catch (FileNotFoundException e) {
            // When the file is missing, the recorder is released and set to null, so start() sees
            // null and tries initRecorder again.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            e.printStackTrace();

            StringBuilder stringBuilder = new StringBuilder();
            lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                    .getLineNumber();
            stringBuilder.append(className + "." + methodName).append(
                    "(" + fileName + ":" + lineno + ") ");
            stringBuilder.append(methodName).append(
                    " record file not exist,please check!");
            TraceLogger.error(e, stringBuilder.toString());
        }
    }

    /**
     * Clears only isInterrupted; the recorder and the threads are left as they are.
     */
    public void reset() {
        int lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                .getLineNumber();
        String className = Thread.currentThread().getStackTrace()[medStackIndex]
                .getClassName();
        String fileName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getFileName();
        String methodName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getMethodName();
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(className + "." + methodName).append(
                "(" + fileName + ":" + lineno + ")");
        TraceLogger.trace(null, logBuilder.append(" " + methodName + " invokes.").toString());
        isInterrupted = false;

    }

    /**
     * @return 0 -- started; -1 -- recorder failed.
     */
    public int start(final File recordFile, final OnRecordListener recordListener) {
        Log.d(TAG, "recorder start");
        int lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                .getLineNumber();
        String className = Thread.currentThread().getStackTrace()[medStackIndex]
                .getClassName();
        String fileName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getFileName();
        String methodName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getMethodName();
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(className + "." + methodName).append(
                "(" + fileName + ":" + lineno + ")");
        TraceLogger.trace(null, logBuilder.append(" " + methodName + " invokes.").toString());
        // After stop() and before reset(), start() returns -1 without touching the recorder.
        if (isInterrupted) {
            Log.d(TAG, "recorder start isInterrupted " + isInterrupted);
            StringBuilder stringBuilder = new StringBuilder();
            lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                    .getLineNumber();
            stringBuilder.append(className + "." + methodName).append(
                    "(" + fileName + ":" + lineno + ")");
            TraceLogger.info(null,
                    stringBuilder.append(" record start, but interripted, maybe an error arrived!")
                            .toString());
            return -1;
        }
        // 本次未中断
        if (running) {
            // A recording already in progress returns 0 without launching a second thread.
            return 0;
        }
        // At most three initRecorder attempts; the loop breaks as soon as a recorder exists in
        // STATE_INITIALIZED.
        int n = 3;
        while (n-- != 0) {
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                // 初始化失败，重新初始化
                initRecorder(recordFile);
            } else {
                break;
            }
        }
        if (recorder != null) {
            Log.d(TAG, "init recorder over " + recorder.getState() + " "
                    + recorder.getRecordingState());
        }
        Log.d(TAG, "android audio record " + recorder);
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            Log.d(TAG,"recorder state: " + recorder.getState() + " isInitialized: " + (recorder.getState() == AudioRecord.STATE_INITIALIZED));
            // Kept in a local because RecordTask sets owner.recorder to null when it finishes,
            // while this method may still be polling the state.
            final AudioRecord startedRecorder = recorder;
            thread = new Thread(new RecordTask(this, className, methodName, fileName, recordFile, recordListener));
            thread.start();

            // wait for recorder to start recording
            Log.w(TAG, "recording state w " + startedRecorder.getRecordingState());
            // The wait is bounded: it ends after at most Short.MAX_VALUE (32767) yields, or sooner
            // if stop() sets isInterrupted.
            int maxLoops = Short.MAX_VALUE;
            while (!running || startedRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (isInterrupted || maxLoops == 0) {
                    break;
                }
                Thread.yield();
                maxLoops--;
            }

            Log.e(TAG, "recording state e " + startedRecorder.getRecordingState());
            // Returns 0 only when the recorder actually reports recording, and -1 otherwise, for
            // example when RecordTask could not start it.
            int rt = startedRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? 0 : -1;
            Log.d(TAG, "rt=" + rt);
            return rt;
        } else {

            StringBuilder stringBuilder = new StringBuilder();
            lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                    .getLineNumber();
            stringBuilder.append(className + "." + methodName).append(
                    "(" + fileName + ":" + lineno + ")");
            TraceLogger.info(null,
                    stringBuilder.append(
                            " recorder state not initialized, record cannot continue.")
                            .toString());

            // The listener gets code 923010 when no initialized recorder exists after the retries.
            recordListener.onError(923010,
                    ErrorCode.getErrorMsg(923010, 2));
            return -1;
        }
    }

    public int stop() {
        Log.d(TAG, "recorder stop");
        int lineno = Thread.currentThread().getStackTrace()[medStackIndex]
                .getLineNumber();
        String className = Thread.currentThread().getStackTrace()[medStackIndex]
                .getClassName();
        String fileName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getFileName();
        String methodName = Thread.currentThread().getStackTrace()[medStackIndex]
                .getMethodName();
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(className + "." + methodName).append(
                "(" + fileName + ":" + lineno + ")");
        TraceLogger.trace(null, logBuilder.append(" " + methodName + " invokes.").toString());
        // Set first, so that a RecordTask which has not yet begun aborts, and start()'s wait loop
        // exits.
        isInterrupted = true;
        // When nothing is running, no thread is joined and 0 is returned.
        if (running) {
            try {
                Log.d(TAG, "running not");
                // Clearing running ends RecordTask's read loop. The join then waits for its
                // cleanup, which stops and releases the recorder.
                running = false;
                thread.join();
                return 0;
            } catch (InterruptedException e) {
                // Returns -1 if the calling thread is interrupted while it waits.
                return -1;
            }
        }
        return 0;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static interface RecordListener {
    }
}

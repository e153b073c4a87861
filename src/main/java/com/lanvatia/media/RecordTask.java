/*
 * Runs on the thread that AIRecorder.start() launches. It reads PCM from the owner's AudioRecord,
 * queues each chunk on the owner's LameThread, and passes the same samples as bytes, plus a volume
 * figure, to the OnRecordListener. It reads and writes the owner's package-visible fields
 * directly: it sets running to true when recording begins and to false when it ends. Both of its
 * paths end by releasing the recorder, setting it to null and sending PROCESS_STOP to the
 * LameThread.
 */
package com.lanvatia.media;

import android.media.AudioRecord;
import android.os.Message;
import android.util.Log;

import com.lanvatia.cube.util.PcmConverter;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.TraceLogger;
import com.lanvatia.lame.LameThread;

import java.io.File;

class RecordTask implements Runnable {
    final String className;
    final String methodName;
    final String fileName;
    final File file;
    final OnRecordListener listener;
    final AIRecorder owner;

    /**
     * The class, method and file names come from start(), so the log lines name the call site that
     * launched the recording.
     */
    RecordTask(AIRecorder owner, final String $className, final String $methodName, final String $fileName,
        final File $file, final OnRecordListener $listener) {
        this.owner = owner;
        className = $className;
        methodName = $methodName;
        fileName = $fileName;
        file = $file;
        listener = $listener;
    }

    @Override
    public void run() {

        Log.d("AIRecorder", "recorder thread run isInterrupted = " + owner.isInterrupted);
        StringBuilder stringBuilder = new StringBuilder();
        int lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
        stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
        TraceLogger.debug(null, stringBuilder.append(" record thread works.").toString());
        // stop() ran before this thread started. The recording file is deleted, the recorder is
        // released without being started, and the encoder thread is told to stop.
        if (owner.isInterrupted) {
            Log.e("AIRecorder", "recorder run interrupt and delete recordfile");
            stringBuilder = new StringBuilder();
            lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
            stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
            TraceLogger.info(null,
                stringBuilder.append(" record thread works, but interruptted, maybe an error arrived!").toString());
            // In this branch the recorder was never started, so it is released directly.
            file.delete();
            owner.recorder.release();
            owner.recorder = null;
            Message.obtain(owner.lameThread.getHandler(), LameThread.PROCESS_STOP).sendToTarget();
        } else {
            // Raised to urgent audio priority so reads keep pace with capture.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Set before startRecording, so start()'s wait loop can finish once the state
                // turns to recording, and stop() will join this thread.
                owner.running = true;

                int n = 3;
                // Up to three startRecording attempts while the state is still stopped; an
                // IllegalStateException is logged and the next attempt follows.
                while (owner.recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED && n-- != 0) {
                    try {
                        owner.recorder.startRecording();
                        Log.d("AIRecorder", "recorder recording");
                    } catch (IllegalStateException e) {
                        stringBuilder = new StringBuilder();
                        lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
                        stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
                        TraceLogger.error(e,
                            stringBuilder.append(" recorder starts failed, recorder's state illegal.").toString());
                    }
                }

                Log.i("AIRecorder", "recordering state i " + owner.recorder.getRecordingState());
                if (owner.recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    stringBuilder = new StringBuilder();
                    lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
                    stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
                    TraceLogger.info(null,
                        stringBuilder.append(" recorder's state illegal, record cannot continue.").toString());
                    // Still stopped after three tries. The listener gets the error, and the
                    // finally block still stops the encoder and releases the recorder.
                    listener.onError(923011,
                        ErrorCode.getErrorMsg(923011, 2));
                    return;
                } else {
                    stringBuilder = new StringBuilder();
                    lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
                    stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
                    TraceLogger.info(null, stringBuilder.append(" recorder start.").toString());
                }

                // Loops until stop() clears running. A read result of zero or less is skipped;
                // only a positive sample count is passed on.
                while (owner.running) {
                    Log.i("AIRecorder", "recorder reading pcm " + owner.recorder.getRecordingState());
                    int read = owner.recorder.read(owner.buffer, 0, owner.buffer.length);
                    if (read > 0) {
                        owner.lameThread.addTask(owner.buffer, read);

                        // A copy of exactly the samples read is converted to bytes, so the
                        // listener never receives samples beyond read.
                        short[] pcms = new short[read];
                        System.arraycopy(owner.buffer, 0, pcms, 0, pcms.length);
                        byte[] bytes = PcmConverter.toBytes(pcms);
                        listener.callback(bytes, 0, bytes.length);

                        // Volume is 10 times log10 of the sum of the squared signed byte values.
                        // For example, bytes {2, -3} give v = 4 + 9 = 13, about 11.1 dB, and
                        // all-zero bytes give negative infinity.
                        int v = 0;
                        for (int i = 0; i < bytes.length; i++) {
                            v += bytes[i] * bytes[i];
                        }

                        double decibel = 10 * Math.log10(v);

                        listener.onRealTimeVolume(decibel);
                    }
                }

                Log.d("AIRecorder", "recordering state d " + owner.recorder.getRecordingState());
                // The recorder is stopped only if it is not already stopped.
                if (owner.recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    Log.d("AIRecorder", "recorder state stop");
                    owner.recorder.stop();
                    stringBuilder = new StringBuilder();
                    lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
                    stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
                    TraceLogger.info(null, stringBuilder.append(" recorder stopped.").toString());
                }

                // Position callbacks to lameThread are detached before the recorder is released.
                owner.recorder.setRecordPositionUpdateListener(null, null);

            } catch (IllegalStateException e) {
                // An IllegalStateException from starting, reading or stopping ends up here and is
                // logged; cleanup still runs in finally.
                Log.e("AIRecorder", "error", e);
                stringBuilder = new StringBuilder();
                lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
                stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
                TraceLogger.info(null, stringBuilder.append(" recorder stop failed, recorder state illegal.").toString());
                e.printStackTrace();
            } finally {
                // However the recording ended, it no longer runs and the encoder thread is told
                // to stop.
                owner.running = false;
                Message.obtain(owner.lameThread.getHandler(), LameThread.PROCESS_STOP).sendToTarget();
                Log.d("AIRecorder", "recorder release");
                stringBuilder = new StringBuilder();
                lineno = Thread.currentThread().getStackTrace()[owner.medStackIndex].getLineNumber();
                stringBuilder.append(className + "." + methodName).append("(" + fileName + ":" + lineno + ")");
                TraceLogger.info(null, stringBuilder.append(" recorder release.").toString());
                // Releasing the recorder and setting it to null means the next start() builds a
                // new one through initRecorder.
                owner.recorder.release();
                owner.recorder = null;
            }
        }
    }

}

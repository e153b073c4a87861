package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.output.JsonMessage;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.media.AIRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the speech-scoring SDK's worker (the SDK is not served). Starting the engine checks
 * the licence, which this stand-in of it always refuses: the start fails with
 * ErrorCode.LICENCE_INVALID, whatever is on the device. A recording runs the SDK's own
 * recorder (media.AIRecorder: 16 kHz, mp3 to AIConfig's record directory, PCM fed to the engine
 * through CoreExecutorRecordListener); the engine's results come back through
 * CoreExecutorEngineCallback and are handed to the listener, the final score when the recording
 * stops, by call or after its time limit.
 */
class CoreExecutor {
    private static final String TAG = "CoreExecutor";

    volatile boolean isRecordDenied;
    int medStackIndex = 2;

    private AIRecorder recorder;
    private volatile Assignment assignment;

    void initCore(CoreCreateParam param, final OnCreateProcessListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "licence refused: " + AIConfig.getInstance().getProvisionFile());
                listener.onError(0, ErrorCode.getErrorMsg(ErrorCode.LICENCE_INVALID, 2));
            }
        }).start();
    }

    void recordStart(final Engine engine, final long timeout, CoreLaunchParam param,
                     final OnLaunchProcessListener listener) {
        File file = new File(AIConfig.getInstance().getRecordFilePath(), System.currentTimeMillis() + ".mp3");
        final RecordFile recordFile = new RecordFile(file);
        final Assignment current = new Assignment();
        AIRecorder currentRecorder = new AIRecorder();
        synchronized (this) {
            isRecordDenied = false;
            assignment = current;
            recorder = currentRecorder;
            engine.running = true;
        }
        engine.getAIEngine().start(file.getName().getBytes(StandardCharsets.UTF_8), param.getCoreType(),
                param.getRefText(), param.isSoundIntensityEnable(), new CoreExecutorEngineCallback(this, current));
        listener.onBeforeLaunch(timeout);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonMessage message;
                while ((message = current.take()) != null) {
                    listener.onAfterLaunch(0, new JsonResult(message.getText()), recordFile);
                }
            }
        }).start();
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    return;
                }
                if (assignment == current) {
                    recordStop(engine);
                }
            }
        });
        timer.setDaemon(true);
        // a time limit of 0 or less (the app's read-aloud passes -1): none, the recording runs until stopped
        if (timeout > 0) {
            timer.start();
        }

        currentRecorder.start(file, new CoreExecutorRecordListener(this, TAG, "recordStart", "CoreExecutor.java",
                listener, engine));
    }

    void recordStop(Engine engine) {
        AIRecorder stopping;
        Assignment finishing;
        synchronized (this) {
            if (!engine.running) {
                return;
            }
            engine.running = false;
            stopping = recorder;
            finishing = assignment;
        }
        stopping.stop();
        engine.getAIEngine().stop();
        finishing.finish2();
    }
}

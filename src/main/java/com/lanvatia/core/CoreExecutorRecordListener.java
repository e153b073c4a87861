/*
 * Connects the audio recorder to the engine and to the launch listener. Recorded buffers are fed
 * straight into the engine, volume readings go to the listener, and errors are logged with a
 * Class.method(file:line) location. Two recorder error codes also set coreExecutor.isRecordDenied,
 * which makes CoreExecutorEngineCallback drop later engine results, and are passed on to the
 * listener.
 */
package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.LoggerHelper;
import com.lanvatia.media.OnRecordListener;

class CoreExecutorRecordListener implements OnRecordListener {
    final CoreExecutor coreExecutor;
    private final String className;
    private final String methodName;
    private final String fileName;
    private final OnLaunchProcessListener onLaunchProcessListener;
    private final Engine engine;

    CoreExecutorRecordListener(CoreExecutor coreExecutor, String className, String methodName, String fileName,
                               OnLaunchProcessListener onLaunchProcessListener, Engine engine) {
        this.coreExecutor = coreExecutor;
        this.className = className;
        this.methodName = methodName;
        this.fileName = fileName;
        this.onLaunchProcessListener = onLaunchProcessListener;
        this.engine = engine;
    }

    @Override
    public void onError(int errorCode, ErrorCode.ErrorMsg errorMsg) {
        Log.e("CoreExecutor", "errorCode->" + errorCode + "errorMsg->"
                + errorMsg);
        StringBuilder logBuilder = new StringBuilder();
        int lineNumber = Thread.currentThread().getStackTrace()[coreExecutor.medStackIndex]
                .getLineNumber();
        logBuilder.append(
                new StringBuilder().append(className).append(".")
                        .append(methodName).toString())
                .append("(" + fileName + ":" + lineNumber + ")");
        LoggerHelper
                .error(null, logBuilder + " record assignment recorder error, "
                        + errorMsg.getDescription());
        // Any other error code is only logged and never reaches onLaunchProcessListener.
        switch (errorCode) {
            // recorder could not be used; stop delivering engine results
            case 923010:
            case 923011:
                coreExecutor.isRecordDenied = true;
                // The listener is optional here; with none, the denied flag is still set.
                if (onLaunchProcessListener != null)
                    onLaunchProcessListener.onError(errorCode, errorMsg);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRealTimeVolume(double volume) {
        // There is no null check here, unlike onError, so a listener must be supplied whenever
        // volume updates can arrive.
        onLaunchProcessListener.onRealTimeVolume(volume);
    }

    @Override
    public void callback(byte[] buffer, int size, int length) {
        // Only length bytes of buffer are fed to the engine; size is not used.
        AIEngineProxy.aiengineFeed(engine, buffer, length);
    }
}

package com.lanvatia.core;

import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * Stand-in for the speech-scoring SDK's recording callback (the SDK is not served): the recording
 * started (with its time limit in ms), its volume, each result of the engine, or an error.
 */
public interface OnLaunchProcessListener {
    void onBeforeLaunch(long timeout);

    void onRealTimeVolume(double volume);

    void onAfterLaunch(int code, JsonResult result, RecordFile file);

    void onError(int code, ErrorCode.ErrorMsg msg);
}

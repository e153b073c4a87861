package com.lanvatia.core;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * Stand-in for the speech-scoring SDK's engine start callback (the SDK is not served).
 */
public interface OnCreateProcessListener {
    void onCompletion(int voiceId, Engine engine);

    void onError(int voiceId, ErrorCode.ErrorMsg msg);
}

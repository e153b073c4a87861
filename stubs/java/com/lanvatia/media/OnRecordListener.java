package com.lanvatia.media;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * Stand-in for the speech-scoring SDK's recorder callback (the SDK is not served): recorder errors,
 * the volume, and each block of PCM read (as little-endian bytes).
 */
public interface OnRecordListener {
    void onError(int errorCode, ErrorCode.ErrorMsg errorMsg);

    void onRealTimeVolume(double volume);

    void callback(byte[] buffer, int size, int length);
}

/*
 * Pairs each supported PCM sample width with its AudioFormat encoding constant, so
 * AudioRecordManager gets from one value both the bytes per sample for buffer sizing and the
 * encoding to request.
 */
package com.cyvonex.app_school.audio;

import android.media.AudioFormat;

public enum PcmFormat {
    PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

    private int bytesPerSample;
    private int encoding;

    private PcmFormat(int bytesPerSample, int encoding) {
        this.bytesPerSample = bytesPerSample;
        this.encoding = encoding;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public int getEncoding() {
        return encoding;
    }
}

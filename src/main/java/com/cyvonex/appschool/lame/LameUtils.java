/*
 * Wraps a native MP3 encoder whose library is loaded once, when the class is first used. Callers
 * run init or initWithDefaults before encode, then flush to collect the remaining output.
 */
package com.cyvonex.appschool.lame;

/**
 * 音频格式工具类
 */
public class LameUtils {
    static {
        System.loadLibrary("lamemp3");
    }

    public static native void init(int inSampleRate, int inNumChannels, int outSampleRate, int outBitrate, int quality);

    public static native int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);

    public static native int flush(byte[] mp3buf);

    public static void initWithDefaults(int inSampleRate, int inNumChannels, int outSampleRate, int outBitrate) {
        LameUtils.init(inSampleRate, inNumChannels, outSampleRate, outBitrate, 7);
    }
}

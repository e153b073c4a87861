package com.lanvatia.cube.util;

/**
 * Stand-in for the speech-scoring SDK's PCM helper (the SDK is not served): 16-bit samples to
 * little-endian bytes, as the engine is fed.
 */
public class PcmConverter {
    public static byte[] toBytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }
}

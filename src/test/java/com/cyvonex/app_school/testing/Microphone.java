package com.cyvonex.app_school.testing;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone: Robolectric's AudioRecord reads the samples given here, once, then
 * hears nothing more (reads of 0). Also reads back the length of an MP3 from its frame headers.
 */
public final class Microphone {
    private static volatile short[] samples = new short[0];
    private static volatile int position;

    private Microphone() {
    }

    public static void hear(short[] pcm) {
        samples = pcm;
        position = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                synchronized (Microphone.class) {
                    int n = Math.min(sizeInShorts, samples.length - position);
                    System.arraycopy(samples, position, audioData, offsetInShorts, n);
                    position += n;
                    return n;
                }
            }
        });
    }

    public static boolean drained() {
        return position >= samples.length;
    }

    public static void off() {
        ShadowAudioRecord.clearSource();
    }

    /** A 440 Hz sine of the given amplitude; amplitude 0 is silence. */
    public static short[] tone(int sampleRate, double seconds, int amplitude) {
        short[] pcm = new short[(int) (sampleRate * seconds)];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / sampleRate));
        }
        return pcm;
    }

    /** Seconds of sound in an MPEG-1 Layer III stream: 1152 samples per frame after the first (LAME's info frame). */
    public static double mp3Seconds(byte[] mp3, int sampleRate) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int frames = 0;
        int i = 0;
        while (i + 4 <= mp3.length) {
            if ((mp3[i] & 0xff) != 0xff || (mp3[i + 1] & 0xfe) != 0xfa) {
                throw new AssertionError("no MPEG-1 Layer III frame at byte " + i);
            }
            int rate = kbps[(mp3[i + 2] & 0xf0) >> 4];
            int padding = (mp3[i + 2] & 0x02) >> 1;
            i += 144000 * rate / sampleRate + padding;
            frames++;
        }
        return (frames - 1) * 1152.0 / sampleRate;
    }
}

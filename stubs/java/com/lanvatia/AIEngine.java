package com.lanvatia;

import com.lanvatia.core.CoreType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech-scoring SDK's native engine (the SDK and its library are not served).
 * It scores what it is fed: 16 kHz mono 16-bit PCM, read in 20 ms frames; a frame is voiced when
 * its RMS reaches VOICED_RMS. A reference text of n words is expected to take n * SECONDS_PER_WORD
 * of voice. The score (0-100) is completeness (voice heard / voice expected, at most 1) times
 * fluency (1 up to half as long again as expected, then expected * 1.5 / voice heard). Each word of
 * the text gets its own score in details: the voiced share of its slice of the recording, which is
 * cut into as many equal slices as there are words. Each feed can also report the sound intensity
 * of the block (0-100).
 */
public class AIEngine {

    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int dataSize);
    }

    static final int SAMPLE_RATE = 16000;
    static final int FRAME_SAMPLES = SAMPLE_RATE / 50;
    static final int VOICED_RMS = 300;
    static final double SECONDS_PER_WORD = 0.4;

    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private CoreType coreType;
    private String refText;
    private boolean soundIntensityEnable;
    private aiengine_callback callback;
    private byte[] tokenId;

    public synchronized void start(byte[] tokenId, CoreType coreType, String refText, boolean soundIntensityEnable,
                                   aiengine_callback callback) {
        pcm.reset();
        this.tokenId = tokenId;
        this.coreType = coreType;
        this.refText = refText;
        this.soundIntensityEnable = soundIntensityEnable;
        this.callback = callback;
    }

    public synchronized void feed(byte[] data, int size) {
        if (callback == null) {
            return;
        }
        pcm.write(data, 0, size);
        if (soundIntensityEnable) {
            int intensity = (int) Math.min(100, rms(data, 0, size / 2) * 100 / 2000);
            send("{\"sound_intensity\":" + intensity + "}");
        }
    }

    public synchronized void stop() {
        if (callback == null) {
            return;
        }
        byte[] data = pcm.toByteArray();
        int frames = data.length / (FRAME_SAMPLES * 2);
        int voicedFrames = voicedFrames(data, 0, frames);
        double voiced = voicedFrames * FRAME_SAMPLES / (double) SAMPLE_RATE;
        String[] words = words(refText);
        double expected = Math.max(1, words.length) * SECONDS_PER_WORD;
        double completeness = Math.min(1, voiced / expected);
        double fluency = voiced <= expected * 1.5 ? 1 : expected * 1.5 / voiced;
        try {
            JSONArray details = new JSONArray();
            for (int i = 0; i < words.length; i++) {
                int from = frames * i / words.length;
                int to = frames * (i + 1) / words.length;
                details.put(new JSONObject().put("char", words[i])
                        .put("score", to > from ? voicedFrames(data, from, to) * 100 / (to - from) : 0));
            }
            JSONObject result = new JSONObject()
                    .put("overall", (int) Math.round(100 * completeness * fluency))
                    .put("integrity", (int) Math.round(100 * completeness))
                    .put("fluency", (int) Math.round(100 * fluency))
                    .put("details", details);
            send(new JSONObject().put("refText", refText).put("coreType", coreType.name())
                    .put("result", result).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback = null;
    }

    private void send(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        callback.run(tokenId, AIEngineProxy.AIENGINE_MESSAGE_TYPE_JSON, bytes, bytes.length);
    }

    /** How many of the 20 ms frames from frame from up to frame to are voiced. */
    private static int voicedFrames(byte[] data, int from, int to) {
        int voiced = 0;
        for (int frame = from; frame < to; frame++) {
            if (rms(data, frame * FRAME_SAMPLES, FRAME_SAMPLES) >= VOICED_RMS) {
                voiced++;
            }
        }
        return voiced;
    }

    /** RMS of count little-endian samples from sample index first. */
    private static double rms(byte[] data, int first, int count) {
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = first; i < first + count; i++) {
            int sample = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        return Math.sqrt(sum / count);
    }

    private static String[] words(String text) {
        String trimmed = text == null ? "" : text.trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }
}

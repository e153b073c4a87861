/*
 * Unlike the SDK's player, which starts playing while it streams, this stub reads the whole file
 * into memory before it reports prepared, so the wait before onPrepared grows with the size of the
 * file. Media in any form other than the three it parses, such as an MP4 that the SDK would play,
 * ends in error -2001 here.
 */
package com.pili.pldroid.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the PLDroidPlayer SDK's PLMediaPlayer (the SDK and its native decoders are not
 * served). It really reads the media the path names (http(s) or a file) on a worker thread and
 * takes its length and picture size from the RIFF headers: a WAVE file (PCM audio) or an AVI
 * file (video); an MP3 (a recording) from its frames' headers. Nothing is decoded or rendered: playback is a clock on the main looper that
 * reports progress and completion at the media's length. A connection that fails is reported as
 * error -5, an answer that is not such a file (or an HTTP error) as -2001 (codes the app's
 * callers handle as network and server errors).
 */
public class PLMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer player);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer player, int errorCode);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer player, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer player, int percent);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer player, int width, int height);
    }

    /** Info code for the first frame (or sound) of a playback. */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AVOptions options;
    private String path;
    /**
     * This stub never moves to BUFFERING and sends no buffering info, whereas the SDK's player
     * enters that state when a stream stalls.
     */
    private PlayerState state = PlayerState.IDLE;
    private long duration;
    private long position;
    private long startedAt;
    private boolean renderingStarted;
    private int generation;

    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnVideoSizeChangedListener onVideoSizeChanged;

    public PLMediaPlayer(Context context, AVOptions options) {
        this.options = options == null ? new AVOptions() : options;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no media path");
        }
        this.path = path;
    }

    public void prepareAsync() {
        final int loading = ++generation;
        final String source = path;
        final int timeout = options.getInteger("timeout", 10000);
        state = PlayerState.PREPARING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                long[] media = null;
                try {
                    media = readMedia(source, timeout);
                    if (media == null) {
                        error = -2001;
                    }
                } catch (IOException e) {
                    error = -5;
                }
                final int errorCode = error;
                final long[] found = media;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loading == generation) {
                            prepared(errorCode, found);
                        }
                    }
                });
            }
        }, "PLMediaPlayer").start();
    }

    private void prepared(int errorCode, long[] media) {
        if (errorCode != 0) {
            state = PlayerState.ERROR;
            if (onError != null) {
                onError.onError(this, errorCode);
            }
            return;
        }
        duration = media[0];
        position = 0;
        state = PlayerState.PREPARED;
        // Sent once, and always as 100, because the whole file is already in memory; the SDK
        // reports buffering progress while it loads.
        if (onBufferingUpdate != null) {
            onBufferingUpdate.onBufferingUpdate(this, 100);
        }
        if (media[1] > 0 && onVideoSizeChanged != null) {
            onVideoSizeChanged.onVideoSizeChanged(this, (int) media[1], (int) media[2]);
        }
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
    }

    public void start() {
        if (state == PlayerState.COMPLETED) {
            position = 0;
        } else if (state != PlayerState.PREPARED && state != PlayerState.PAUSED) {
            return;
        }
        state = PlayerState.PLAYING;
        startedAt = SystemClock.uptimeMillis();
        if (!renderingStarted) {
            renderingStarted = true;
            if (onInfo != null) {
                // Sent on the first start even though no frame is decoded; the SDK sends it when
                // the first frame is actually shown.
                onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            position = getCurrentPosition();
            state = PlayerState.PAUSED;
            handler.removeCallbacks(tick);
        }
    }

    public void seekTo(long to) {
        boolean playing = state == PlayerState.PLAYING;
        position = Math.max(0, Math.min(to, duration));
        startedAt = SystemClock.uptimeMillis();
        if (state == PlayerState.COMPLETED) {
            state = PlayerState.PAUSED;
        }
        if (playing) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        generation++;
        state = PlayerState.IDLE;
        position = 0;
    }

    public void release() {
        stop();
        onPrepared = null;
        onCompletion = null;
        onError = null;
        onInfo = null;
        onBufferingUpdate = null;
        onVideoSizeChanged = null;
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (state == PlayerState.PLAYING) {
            return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
        }
        return state == PlayerState.COMPLETED ? duration : position;
    }

    /** No sound is made, so the volume is only kept. */
    public void setVolume(float left, float right) {
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.PLAYING) {
                return;
            }
            if (getCurrentPosition() >= duration) {
                position = duration;
                state = PlayerState.COMPLETED;
                if (onCompletion != null) {
                    onCompletion.onCompletion(PLMediaPlayer.this);
                }
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdate = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }

    /**
     * {length in ms, width, height} of the media at path (width and height 0 for audio), or null
     * when it is not a WAVE or AVI file.
     */
    static long[] readMedia(String path, int timeout) throws IOException {
        byte[] data;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try {
                if (connection.getResponseCode() >= 400) {
                    return null;
                }
                data = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } else {
            try (InputStream in = new FileInputStream(path.startsWith("file://") ? path.substring(7) : path)) {
                data = readAll(in);
            }
        }
        long mp3 = mp3Millis(data);
        if (mp3 > 0) {
            return new long[]{mp3, 0, 0};
        }
        if (data.length < 12 || !"RIFF".equals(new String(data, 0, 4, "US-ASCII"))) {
            return null;
        }
        ByteBuffer riff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        String form = new String(data, 8, 4, "US-ASCII");
        if ("WAVE".equals(form)) {
            long byteRate = 0;
            long dataSize = -1;
            for (int at = 12; at + 8 <= data.length; ) {
                String id = new String(data, at, 4, "US-ASCII");
                long size = riff.getInt(at + 4) & 0xffffffffL;
                if ("fmt ".equals(id) && at + 16 <= data.length) {
                    byteRate = riff.getInt(at + 16) & 0xffffffffL;
                } else if ("data".equals(id)) {
                    dataSize = Math.min(size, data.length - at - 8);
                }
                at += 8 + size + (size & 1);
            }
            return byteRate <= 0 || dataSize < 0 ? null : new long[]{dataSize * 1000 / byteRate, 0, 0};
        }
        if ("AVI ".equals(form)) {
            for (int at = 12; at + 48 <= data.length; at++) {
                if (data[at] == 'a' && data[at + 1] == 'v' && data[at + 2] == 'i' && data[at + 3] == 'h') {
                    long microsPerFrame = riff.getInt(at + 8) & 0xffffffffL;
                    long frames = riff.getInt(at + 24) & 0xffffffffL;
                    return new long[]{microsPerFrame * frames / 1000, riff.getInt(at + 40), riff.getInt(at + 44)};
                }
            }
        }
        return null;
    }

    /**
     * An MP3's length from its frame headers (MPEG 1, 2 and 2.5 Layer III: a recording), after an
     * ID3v2 tag if there is one; 0 when the data does not start with such frames.
     */
    private static long mp3Millis(byte[] data) {
        int at = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            at = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        int[][] kbps = {{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
        int[][] rates = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
        double seconds = 0;
        while (at + 4 <= data.length && (data[at] & 0xff) == 0xff && (data[at + 1] & 0xe0) == 0xe0) {
            int version = (data[at + 1] >> 3) & 3;
            int bitrate = (data[at + 2] >> 4) & 0xf;
            int rate = (data[at + 2] >> 2) & 3;
            if (rates[version] == null || ((data[at + 1] >> 1) & 3) != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                break;
            }
            int samples = version == 3 ? 1152 : 576;
            at += samples / 8 * 1000 * kbps[version == 3 ? 1 : 0][bitrate] / rates[version][rate] + ((data[at + 2] >> 1) & 1);
            seconds += (double) samples / rates[version][rate];
        }
        return (long) (seconds * 1000);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

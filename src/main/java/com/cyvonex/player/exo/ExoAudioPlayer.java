package com.cyvonex.player.exo;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.c.c_2;
import com.google.android.exoplayer2.e.b_2;
import com.google.android.exoplayer2.e.i;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.h.j;
import com.google.android.exoplayer2.h.l;
import com.google.android.exoplayer2.i.s;
import com.google.android.exoplayer2.n;
import com.google.android.exoplayer2.t;
import com.cyvonex.player.AudioPlayer;
import com.cyvonex.player.PlayerLog;

/**
 * exo播放器
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ExoAudioPlayer implements AudioPlayer {
    private String source;
    private boolean initialized = false;
    /**
     * DESTROY is set only by stop(). After that, play, pause and setDataSource ignore every call.
     */
    private int state = State.IDLE;
    /**
     * The speed is kept even when not playing and is applied each time the state becomes PLAYING.
     */
    private float speed = 1.0f;

    private PlayerListener listener;

    private f_2 player;

    private Context context;

    public ExoAudioPlayer(Context context) {
        // The application context is held so the player does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void setDataSource(String source) {
        // Null or empty sources are ignored, and so are calls after stop(). The player is created
        // lazily on the first valid source.
        if (!TextUtils.isEmpty(source) && state != State.DESTROY) {
            if (player == null) {
                initPlayer();
            }

            // The same URL on a non-idle player is a no-op, so repeated calls don't reload it.
            // Once playback ends the state is IDLE, and the same URL loads again.
            if (source.equals(this.source) && state != State.IDLE) {
                return;
            }

            this.source = source;
            Uri uri = Uri.parse(source);
            j bandwidthMeter = new j();
            l dataSourceFactory = new l(context, s.a(context, "school"), bandwidthMeter);
            c_2 extractorsFactory = new c_2();
            b_2 mediaSource = new b_2(uri, dataSourceFactory, extractorsFactory, null, null);
            player.a(mediaSource);
        }
    }

    @Override
    public void play(boolean restart) {
        if (state != State.DESTROY && player != null) {
            if (restart) {
                player.a(0L);
            }
            player.a(true);
        }
    }

    @Override
    public void pause() {
        if (state != State.DESTROY && player != null) {
            player.a(false);
        }
    }

    @Override
    public void stop() {
        if (state != State.DESTROY) {
            if (player != null) {
                player.a();
            }
            setState(State.DESTROY);
        }
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        if (state != State.DESTROY && player != null) {
            // The speed is applied at once only while playing. Otherwise setState applies the
            // stored value on the next switch to PLAYING.
            if (state == State.PLAYING) {
                player.a(new n(this.speed, 1.0f));
            }
        }
    }

    @Override
    public String getSourceUrl() {
        return null;
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    private void initPlayer() {
        if (player == null) {
            Handler handler = new Handler();
            j bandwidthMeter = new j();
            com.google.android.exoplayer2.g.a_2.a_3 trackFactory = new com.google.android.exoplayer2.g.a_2.a_3(bandwidthMeter);
            com.google.android.exoplayer2.g.c_2 trackSelector = new com.google.android.exoplayer2.g.c_2(trackFactory);
            player = g_2.a(context, trackSelector);
            player.a(playerListener);
        }
    }

    private void setState(int state) {
        // Callbacks fire only on a real change, so repeated reports of the same state notify
        // listeners once.
        if (this.state != state) {
            this.state = state;
            if (this.listener != null) {
                switch (state) {
                    case State.IDLE:
                        listener.onStopped();
                        // Entering IDLE, including the end of playback, also runs pause() after
                        // onStopped.
                        pause();
                        break;
                    case State.BUFFERING:
                        listener.onBufferingChanged(false);
                        break;
                    case State.PREPARED:
                        listener.onBufferingChanged(true);
                        break;
                    case State.PLAYING:
                        // The stored speed is re-applied every time playback starts, which covers
                        // setSpeed calls made while not playing.
                        player.a(new n(speed, 1.0f));
                        listener.onPlaying();
                        break;
                    case State.PAUSED:
                        listener.onPaused();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private f_2.a_2 playerListener = new f_2.a_2() {
        @Override
        public void a(boolean playWhenReady, int playbackState) {
            logDebug("ExoAudioPlayerEngin", "onPlayerStateChanged  playWhenReady: "+playWhenReady+ "   playbackState: "+playbackState +
                    "\n  source: "+source);
            // playbackState: 1 idle, 2 buffering, 3 ready, 4 ended
            if (playbackState == 2) {
                setState(State.BUFFERING);
            } else if (playbackState == 3) {
                // Coming from buffering, listeners get onBufferingChanged(true) first, then
                // onPlaying only if playWhenReady is true.
                if (state == State.BUFFERING) {
                    setState(State.PREPARED);
                    if (playWhenReady) {
                        setState(State.PLAYING);
                    }
                } else if (playWhenReady) {
                    setState(State.PLAYING);
                } else {
                    setState(State.PAUSED);
                }
            } else if (playbackState == 4) {
                // Ended (4) and idle (1) both map to IDLE, and either one fires onStopped.
                setState(State.IDLE);
            } else if (playbackState == 1) {
                setState(State.IDLE);
            }
        }

        @Override
        public void a(e_2 error) {
            notifyError(-1, error.getMessage());
            // The state is assigned directly rather than through setState, so no onStopped
            // callback or pause follows the error.
            state = State.IDLE;
        }

        @Override
        public void a() {

        }

        @Override
        public void a(boolean isLoading) {

        }

        @Override
        public void a(n playbackParameters) {

        }

        @Override
        public void a(t timeline, Object manifest) {

        }

        @Override
        public void a(i trackGroups, g trackSelections) {

        }
    };

    private void notifyError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }

    private void logDebug(String tag, String message) {
        if (PlayerLog.enabled) {
            // Messages are printed at error level, and only while PlayerLog.enabled is true.
            Log.e(tag, message);
        }
    }

    private static class State {
        static final int IDLE = 0;
        static final int BUFFERING = 1;
        static final int PREPARED = 2;
        static final int PLAYING = 3;
        static final int PAUSED = 4;
        static final int DESTROY = 5;
    }
}

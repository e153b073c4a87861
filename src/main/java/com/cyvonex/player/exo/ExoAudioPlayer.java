/*
 * Plays one audio URL at a time with ExoPlayer and turns its playback states into AudioPlayer
 * callbacks. setDataSource builds the player on first use and prepares a progressive source. play,
 * pause and setSpeed act on that player. The inner event listener maps each ExoPlayer state
 * through setState, which notifies the listener. stop releases the player and moves to DESTROY,
 * after which setDataSource, play, pause and stop do nothing.
 */
package com.cyvonex.player.exo;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.cyvonex.player.AudioPlayer;
import com.cyvonex.player.PlayerLog;

/**
 * exo播放器
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ExoAudioPlayer implements AudioPlayer {
    /**
     * Last URL passed to setDataSource, compared with new URLs so the same one is not prepared
     * twice.
     */
    private String source;
    private boolean initialized = false;
    /**
     * Holds one of the State constants. DESTROY blocks setDataSource, play, pause and stop.
     */
    private int state = State.IDLE;
    /**
     * Requested playback rate. It is stored even when it can't be applied yet, and setState
     * applies it every time the state becomes PLAYING.
     */
    private float speed = 1.0f;

    private PlayerListener listener;

    private SimpleExoPlayer player;

    private Context context;

    public ExoAudioPlayer(Context context) {
        // Keeps only the application context, so the player does not hold on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void setDataSource(String source) {
        // Empty or null URLs are ignored, and so is any call once the player is destroyed.
        if (!TextUtils.isEmpty(source) && state != State.DESTROY) {
            if (player == null) {
                initPlayer();
            }

            // The same URL is prepared again only in IDLE, for example after playback ended or
            // failed. Otherwise the current preparation is kept.
            if (source.equals(this.source) && state != State.IDLE) {
                return;
            }

            this.source = source;
            Uri uri = Uri.parse(source);
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);
            // The user agent is built from the label "school", and the shared bandwidth meter is
            // passed in.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "school"), bandwidthMeter);
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
            player.prepare(mediaSource);
        }
    }

    @Override
    public void play(boolean restart) {
        if (state != State.DESTROY && player != null) {
            if (restart) {
                // restart rewinds to the start before resuming. Without it, playback continues
                // from the current position.
                player.seekTo(0L);
            }
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (state != State.DESTROY && player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        if (state != State.DESTROY) {
            if (player != null) {
                // The player is released but not set to null, so only the DESTROY check keeps
                // later calls off it.
                player.release();
            }
            setState(State.DESTROY);
        }
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
        if (state != State.DESTROY && player != null) {
            // Speed takes effect at once only while playing. In any other state it waits until
            // setState next enters PLAYING.
            if (state == State.PLAYING) {
                player.setPlaybackParameters(new PlaybackParameters(this.speed, 1.0f));
            }
        }
    }

    @Override
    public String getSourceUrl() {
        return source;
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    private void initPlayer() {
        if (player == null) {
            Handler handler = new Handler();
            AdaptiveTrackSelection.Factory trackFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackFactory);
            // Built once. The track selector and the event listener are attached before any source
            // is prepared.
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
            player.addListener(playerListener);
        }
    }

    private void setState(int state) {
        // Repeated reports of the same state are ignored, so each callback fires once per
        // transition.
        if (this.state != state) {
            this.state = state;
            if (state == State.PLAYING) {
                player.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
            }
            if (this.listener != null) {
                switch (state) {
                    case State.IDLE:
                        listener.onStopped();
                        // When a listener is set, entering IDLE also clears playWhenReady. After a
                        // track ends, a new play call is then needed to start it again.
                        pause();
                        break;
                    case State.BUFFERING:
                        listener.onBufferingChanged(false);
                        break;
                    case State.PREPARED:
                        listener.onBufferingChanged(true);
                        break;
                    case State.PLAYING:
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

    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            logDebug("ExoAudioPlayerEngin", "onPlayerStateChanged  playWhenReady: "+playWhenReady+ "   playbackState: "+playbackState +
                    "\n  source: "+source);
            // playbackState: 1 idle, 2 buffering, 3 ready, 4 ended
            if (playbackState == 2) {
                setState(State.BUFFERING);
            } else if (playbackState == 3) {
                // Ready after buffering reports PREPARED first, then PLAYING if playWhenReady is
                // set. For example, state 2 followed by state 3 with playWhenReady true gives
                // onBufferingChanged(false), then onBufferingChanged(true), then onPlaying().
                if (state == State.BUFFERING) {
                    setState(State.PREPARED);
                    if (playWhenReady) {
                        setState(State.PLAYING);
                    }
                } else if (playWhenReady) {
                    setState(State.PLAYING);
                } else {
                    // Ready without buffering before it follows playWhenReady alone, so a pause()
                    // call leads here and fires onPaused.
                    setState(State.PAUSED);
                }
            } else if (playbackState == 4) {
                // Ended and idle both map to IDLE, and both end in onStopped.
                setState(State.IDLE);
            } else if (playbackState == 1) {
                setState(State.IDLE);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Errors are reported with code -1 and the exception message. The state is then set
            // directly, skipping setState, so no onStopped fires and the same URL can be prepared
            // again.
            notifyError(-1, error.getMessage());
            state = State.IDLE;
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }
    };

    private void notifyError(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }

    private void logDebug(String tag, String message) {
        if (PlayerLog.enabled) {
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

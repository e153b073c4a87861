/*
 * Wraps a PLMediaPlayer so that loading, starting and releasing can be requested in any order
 * while preparation runs asynchronously. load sets the source and begins preparing. play registers
 * the listener and either starts at once when already prepared, or leaves startPending set so the
 * prepared callback starts playback. release is deferred while preparing and carried out by the
 * prepared or error callback. Errors reach the listener at most once, through reportError.
 */
package com.cyvonex.app_school.picturebook;

import android.content.Context;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.cyvonex.config.Logger;

import java.io.IOException;

public class VideoPlayer {

    private PLMediaPlayer player;

    private String url;

    /**
     * True from prepareAsync until the prepared or error callback runs; release() checks it to
     * decide whether to defer.
     */
    private boolean preparing = false;

    /**
     * Set by release() so a callback that arrives later can finish the deferred release.
     */
    private boolean released = false;
    /**
     * Set when play() is called before the player is ready; the prepared callback then starts
     * playback.
     */
    private boolean startPending = false;
    private boolean prepared = false;

    private boolean hasError = false;

    private boolean muted = false;

    /**
     * Once set it is never cleared, so each instance reports at most one error.
     */
    private boolean errorReported = false;

    private VideoPlayer.PlayerListener listener;

    public boolean hasError() {
        return hasError;
    }

    public VideoPlayer(Context context) {
        AVOptions options = new AVOptions();
        options.setInteger("start-on-prepared", 0);
        options.setInteger("get-av-frame-timeout", 10000);
        options.setInteger("timeout", 10000);
        player = new PLMediaPlayer(context, options);
    }

    public boolean isMuted() {
        return muted;
    }

    private void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public interface PlayerListener {
        void onPrepared(PLMediaPlayer mp);

        boolean onError(PLMediaPlayer mp, int what);

        boolean onInfo(PLMediaPlayer mp, int what, int extra);

        void onStarting(PLMediaPlayer mp, int extra);
    }

    public void load(String url) {
        this.url = url;
        try {
            // A failed setDataSource sets hasError and returns before any listener is set or
            // preparation starts, so a later play() reports error -1 at once.
            player.setDataSource(url);
        } catch (IOException e) {
            hasError = true;
            return;
        }
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            public void onPrepared(PLMediaPlayer mp) {
                Logger.error("lshl", "==========player  prepared()");
                // preparing is cleared first so that the release() call below takes effect instead
                // of deferring again.
                VideoPlayer.this.preparing = false;
                VideoPlayer.this.prepared = true;

                if (VideoPlayer.this.released) {
                    VideoPlayer.this.release();
                    Logger.error("lshl", "==========player  release()");
                } else {
                    // play() was called while preparing, so playback starts now that the player is
                    // ready.
                    if (VideoPlayer.this.startPending) {
                        VideoPlayer.this.player.start();
                    }
                }
            }
        });
        player.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            public boolean onError(PLMediaPlayer mp, int what) {
                VideoPlayer.this.hasError = true;
                // The flag is captured before it is cleared, so a deferred release runs only for
                // errors that arrive during preparation.
                boolean wasPreparing = VideoPlayer.this.preparing;
                VideoPlayer.this.preparing = false;
                if (null != VideoPlayer.this.listener) {
                    VideoPlayer.this.reportError(mp, what);
                }
                // A release() deferred while preparing happens here when preparation fails.
                if (wasPreparing && VideoPlayer.this.released) {
                    VideoPlayer.this.release();
                }
                return true;
            }
        });
        player.prepareAsync();
        preparing = true;
    }

    public void play(PlayerListener listener) {
        this.setListener(listener);
        // The listener receives -1 when load failed or an earlier error was recorded, and no
        // playback listeners are set.
        if (hasError) {
            reportError(player, -1);
        } else {
            startPending = true;
            // Completion is forwarded to the listener as onPrepared.
            player.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(PLMediaPlayer mp) {
                    VideoPlayer.this.listener.onPrepared(mp);
                }
            });
            player.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
                    Logger.error("lshl", "==========player  onInfo()");
                    return VideoPlayer.this.listener.onInfo(mp, what, extra);
                }
            });
            player.setOnBufferingUpdateListener(new PLMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(PLMediaPlayer mp, int extra) {
                    // Buffering updates are forwarded to the listener as onStarting with the same
                    // extra value.
                    VideoPlayer.this.listener.onStarting(mp, extra);
                    Logger.error("lshl", "==========player  starting()");
                }
            });
            //静音，直接将音量设置为0
            if (isMuted()) {
                player.setVolume(0.0F, 0.0F);
            }
            // Playback starts here only when already prepared and the player is in PREPARED or
            // BUFFERING. Otherwise startPending stays true and the prepared callback starts it.
            if (prepared && player != null &&
                    (player.getPlayerState() == PlayerState.PREPARED
                            || player.getPlayerState() == PlayerState.BUFFERING)) {
                //开始播放
                player.start();
                startPending = false;
            }
        }
    }

    /**
     * Silent when no listener is set or an error was already reported.
     */
    private void reportError(PLMediaPlayer mp, int what) {
        if (null != listener && !errorReported) {
            errorReported = true;
            listener.onError(mp, what);
        }
    }

    public void release() {
        // The flag is set before the check, so a deferred release is still visible to the prepared
        // and error callbacks.
        released = true;
        // While preparing, release is deferred to the prepared or error callback. Clearing the
        // listener stops any further reports.
        if (!preparing) {
            player.release();
            listener = null;
            Logger.error("lshl", "==========player  release()");
        }
    }


    public boolean isPrepared() {
        return prepared;
    }
}

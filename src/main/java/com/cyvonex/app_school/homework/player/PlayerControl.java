package com.cyvonex.app_school.homework.player;

import android.content.Context;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.cyvonex.app_school.analytics.TriggerTracker;
import com.cyvonex.config.Logger;

import java.io.IOException;

/**
 * Media Player Controller
 */

public class PlayerControl {

    public interface PlayerCallback {
        void onPrepared(PLMediaPlayer mediaPlayer);

        boolean onError(PLMediaPlayer mediaPlayer, int what);

        void onPlayFailed();

        void onCompletion(PLMediaPlayer mp);
    }

    private PlayerCallback callback;

    private PLMediaPlayer player;
    private boolean released = false;
    private boolean preparing = false;

    /**
     * The timeout options are both 10 * 1000 = 10000. They are set before the player is
     * constructed because the options object is passed into the constructor.
     */
    public PlayerControl(Context context, PlayerCallback callback) {
        AVOptions options = new AVOptions();
        options.setInteger("start-on-prepared", 0);
        options.setInteger("get-av-frame-timeout", 10 * 1000);
        options.setInteger("timeout", 10 * 1000);

        player = new PLMediaPlayer(context, options);
        this.callback = callback;
    }

    /**
     * Failures from player.setDataSource(dataSource) call onPlayFailed and report a tracking code, then return
     * before any listener is attached. Each exception type gets its own code so they can be told
     * apart in tracking.
     */
    public void initAndStart(String dataSource) {
        Logger.error("PlayerControl", "initAndStart: " + dataSource);
        try {
            player.setDataSource(dataSource);
        } catch (IOException e) {
            if (callback != null)
                callback.onPlayFailed();
            reportError(-66666);
            return;
        } catch (IllegalArgumentException e) {
            if (callback != null)
                callback.onPlayFailed();
            reportError(-66667);
            return;
        } catch (SecurityException e) {
            if (callback != null)
                callback.onPlayFailed();
            reportError(-66668);
            return;
        } catch (IllegalStateException e) {
            if (callback != null)
                callback.onPlayFailed();
            reportError(-66669);
            return;
        }
        Logger.error("PlayerControl", "initAndStart: setDataSource()");

        // If release() ran while preparing was true, the player.release() call it skipped happens here,
        // or in the error listener if preparation fails. That call therefore happens exactly once, whichever runs last.
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer mediaPlayer) {
                preparing = false;
                if (released) {
                    player.release();
                    return;
                }
                Logger.error("PlayerControl", "initAndStart: onPrepared()");
                if (callback != null)
                    callback.onPrepared(mediaPlayer);

                player.start();
            }
        });
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // preparing is set only after player.prepareAsync() returns. Until the prepared or error listener clears it,
        // release() defers its player.release() call to that listener.
        player.prepareAsync();
        preparing = true;
        Logger.error("PlayerControl", "initAndStart: prepareAsync()");
    }

    /**
     * Sets released before checking preparing, so a prepare that is still pending sees the flag
     * when it completes. Clearing callback makes every later listener call a no-op toward the
     * caller.
     */
    public void release() {
        Logger.error("PlayerControl", "release()");
        released = true;
        if (!preparing)
            player.release();
        callback = null;
    }

    private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer mediaPlayer) {
            if (callback != null)
                callback.onCompletion(mediaPlayer);
        }
    };

    private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mediaPlayer, int i) {
            // The error is tracked even after release. The result is false once callback is null.
            reportError(i);
            if (preparing) {
                preparing = false;
                if (released)
                    player.release();
            }
            return callback != null && callback.onError(mediaPlayer, i);
        }
    };

    private void reportError(int errorCode) {
        TriggerTracker.TriggerEvent log = new TriggerTracker.TriggerEvent("school_app_qiniu_audio_play_error");
        log.setClassType(errorCode);
        TriggerTracker.track(log);
    }
}

package com.pili.pldroid.player;

import android.view.View;

/**
 * Stand-in for the PLDroidPlayer SDK's controller interface (the SDK is not served): the controls a
 * video view shows over its player, and what they call on the player.
 */
public interface IMediaController {

    void setMediaPlayer(MediaPlayerControl player);

    void show();

    void hide();

    boolean isShowing();

    void setEnabled(boolean enabled);

    void setAnchorView(View view);

    interface MediaPlayerControl {
        void start();

        void pause();

        long getDuration();

        long getCurrentPosition();

        void seekTo(long position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();
    }
}

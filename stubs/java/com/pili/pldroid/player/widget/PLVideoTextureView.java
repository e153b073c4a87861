/*
 * Everything goes through one PLMediaPlayer, made anew on each setVideoPath, whose callbacks the
 * view wraps before it passes them to the listeners set on it. Unlike the SDK's view, the
 * TextureView is only laid out and never gets a surface from the player, so it stays blank.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

import java.io.IOException;

/**
 * Stand-in for the PLDroidPlayer SDK's PLVideoTextureView (the SDK is not served): a view that
 * plays the video at a path through a PLMediaPlayer (the stand-in, which reads the file and keeps
 * time but draws no frames), shows the buffering indicator while it loads, hides the cover once
 * playback has started, and is the player its media controller drives.
 */
public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {

    private final TextureView textureView;
    private AVOptions options = new AVOptions();
    private PLMediaPlayer player;
    private View coverView;
    private View bufferingIndicator;
    private IMediaController mediaController;
    private int displayAspectRatio;
    private int bufferPercentage;

    private PLMediaPlayer.OnPreparedListener onPrepared;
    private PLMediaPlayer.OnCompletionListener onCompletion;
    private PLMediaPlayer.OnErrorListener onError;
    private PLMediaPlayer.OnInfoListener onInfo;
    private PLMediaPlayer.OnVideoSizeChangedListener onVideoSizeChanged;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setCoverView(View coverView) {
        this.coverView = coverView;
    }

    public void setBufferingIndicator(View indicator) {
        bufferingIndicator = indicator;
    }

    /**
     * Only stored here and never read to scale the texture, whereas the SDK's view fits the video
     * to the chosen ratio.
     */
    public void setDisplayAspectRatio(int ratio) {
        displayAspectRatio = ratio;
    }

    public void setMediaController(IMediaController controller) {
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    public void setVideoPath(String path) {
        if (player != null) {
            player.release();
        }
        bufferPercentage = 0;
        player = new PLMediaPlayer(getContext(), options);
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer mp) {
                showBuffering(false);
                if (options.getInteger("start-on-prepared", 1) != 0) {
                    mp.start();
                }
                if (onPrepared != null) {
                    onPrepared.onPrepared(mp);
                }
            }
        });
        player.setOnBufferingUpdateListener(new PLMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        player.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
                if (what == PLMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && coverView != null) {
                    coverView.setVisibility(GONE);
                }
                return onInfo != null && onInfo.onInfo(mp, what, extra);
            }
        });
        player.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer mp) {
                if (onCompletion != null) {
                    onCompletion.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer mp, int errorCode) {
                showBuffering(false);
                return onError != null && onError.onError(mp, errorCode);
            }
        });
        player.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
                if (onVideoSizeChanged != null) {
                    onVideoSizeChanged.onVideoSizeChanged(mp, width, height);
                }
            }
        });
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            if (onError != null) {
                onError.onError(player, -2001);
            }
            return;
        }
        showBuffering(true);
        player.prepareAsync();
    }

    private void showBuffering(boolean show) {
        if (bufferingIndicator != null) {
            bufferingIndicator.setVisibility(show ? VISIBLE : GONE);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
            // the whole file is read, so once playing there is nothing left to buffer
            if (player.isPlaying()) {
                showBuffering(false);
            }
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    public void setOnPreparedListener(PLMediaPlayer.OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
        onInfo = listener;
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
        onVideoSizeChanged = listener;
    }
}

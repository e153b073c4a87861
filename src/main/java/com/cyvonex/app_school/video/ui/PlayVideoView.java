/*
 * Wraps a PLVideoTextureView, inflated from a layout, with an error overlay, a cover image, and a
 * loading view and media controller that the caller supplies. The player's callbacks drive the
 * state. The prepare callback sets prepared, which resume, pause, stopPlayback, retry and reset
 * check before they use the player. The error callback maps each code to a network or server panel
 * and shows the overlay, and the info callback can hide it again. A tap on the overlay either
 * retries locally or passes the error type to the RetryListener. setMediaController and
 * setLoadingView must run before any error or overlay tap arrives, because those paths dereference
 * both without null checks.
 */
package com.cyvonex.app_school.video.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.cyvonex.app_school.R;
import com.cyvonex.app_school.ad.NetworkUtils;
import com.cyvonex.video.VideoPlayerView;

/**
 * 简单对 PLVideoTextureView 包装
 */
public class PlayVideoView extends RelativeLayout {

    private Context context;
    private PrepareListener prepareListener;
    private CompleteListener completeListener;
    private FrameLayout contentLayout;
    private FrameLayout   videoLayout;
    private PLVideoTextureView textureView;
    /**
     * Null until setMediaController. resume, showErrorView, reset, hideOverlays and onRetryTouched
     * call it unguarded.
     */
    private VideoPlayerView mediaController;
    private View coverView;
    private ImageView coverImageView;
    /**
     * Null until setLoadingView. Every error and retry path sets its visibility directly.
     */
    private View loadingView;
    private View        netErrorView;
    private View        serverErrorView;
    private View                   errorLayout;

    /**
     * 重新播放监听
     */
    private RetryListener retryListener;

    /**
     * Taken from the controller's current position in showErrorView. retry seeks back to it.
     */
    private long    savedPosition;
    /**
     * Kept so retry can hand the same path to the player again.
     */
    private String  uriPath;

    /**
     * Null until handleError sets it to "VideoError". onRetryTouched compares against that value
     * to choose between a local retry and the RetryListener.
     */
    private String  errorType;
    /**
     * Set by the prepare callback and never cleared here. resume, pause, stopPlayback, retry and reset
     * touch the player only once it is true.
     */
    private boolean prepared          = false;
    /**
     * A stopPlayback() before preparation records the request, so the prepare callback stops
     * playback itself. stopped lets the player call in stopPlayback() run at most once for this view.
     */
    private boolean stopWhenReady     = false;
    private boolean stopped           = false;

    public void setOnVideoPrepareListener(PrepareListener onPrepareListener) {
        this.prepareListener = onPrepareListener;
    }

    public void setOnVideoCompleteListener(CompleteListener onCompleteListener) {
        this.completeListener = onCompleteListener;
    }

    public interface PrepareListener {
        void onPrepared();
    }

    public interface RetryListener {
        void onRetry(String errorType);
    }

    public interface CompleteListener {
        void onComplete();
    }

    public PlayVideoView(Context context) {
        this(context, null, 0);
    }

    public PlayVideoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PlayVideoView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflated without a parent, so the root's own layout_ attributes are not applied, and
        // addView gives it this RelativeLayout's default parameters.
        contentLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.activity_pl_video_texture, null);
        addView(contentLayout);
        findViews();
        setupPlayer();
    }

    private void findViews() {
        coverView = contentLayout.findViewById(R.id.CoverView);
        coverImageView = (ImageView)contentLayout.findViewById(R.id.coverImageView);
        videoLayout = (FrameLayout) contentLayout.findViewById(R.id.video_layout);
        textureView = (PLVideoTextureView) contentLayout.findViewById(R.id.pl_texture_view);
        // Inflated on its own and added to videoLayout, so it stacks over the video inside the
        // same frame.
        errorLayout = LayoutInflater.from(context).inflate(R.layout.error_layout, null);
        netErrorView = errorLayout.findViewById(R.id.net_error);
        serverErrorView = errorLayout.findViewById(R.id.server_error);
        videoLayout.addView(errorLayout);
        // Returns true for every action, so the overlay consumes all touches. Only ACTION_UP
        // starts the retry handling.
        errorLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        onRetryTouched();
                        break;
                }
                return true;
            }
        });
    }

    private void setupPlayer() {
        textureView.setCoverView(coverView);
        com.pili.pldroid.player.AVOptions options = new com.pili.pldroid.player.AVOptions();
        options.setInteger("timeout", 10*1000);
        options.setInteger("get-av-frame-timeout", 10*1000);
        // Both timeouts are 10*1000 = 10000. start-on-prepared is 0, so playback begins only when
        // this view calls the player's start().
        options.setInteger("start-on-prepared", 0);
        textureView.setAVOptions(options);
        textureView.setOnCompletionListener(completionListener);
        textureView.setOnErrorListener(errorListener);
        textureView.setOnVideoSizeChangedListener(videoSizeListener);
        textureView.setOnPreparedListener(preparedListener);
        textureView.setOnInfoListener(infoListener);

    }


    /**
     * Either stops playback, if stopPlayback() was already requested, or notifies the
     * PrepareListener, never both.
     */
    private com.pili.pldroid.player.PLMediaPlayer.OnPreparedListener
        preparedListener = new com.pili.pldroid.player.PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(com.pili.pldroid.player.PLMediaPlayer player) {
            // Set before the stopWhenReady check, so that stopPlayback's prepared guard passes
            // when the callback calls it.
            prepared = true;
            if (stopWhenReady){
                stopPlayback();
            }
            else if (prepareListener != null) {
                prepareListener.onPrepared();
            }
        }
    };

    private com.pili.pldroid.player.PLMediaPlayer.OnInfoListener
            infoListener = new com.pili.pldroid.player.PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(com.pili.pldroid.player.PLMediaPlayer player, int what, int extra) {
            // Only info code 3 is handled, and it hides the error overlay. Every call returns
            // true.
            switch (what){
                case 3:
                    errorLayout.setVisibility(GONE);
                    break;
            }
            return true;
        }
    };

    private com.pili.pldroid.player.PLMediaPlayer.OnVideoSizeChangedListener
            videoSizeListener = new com.pili.pldroid.player.PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(com.pili.pldroid.player.PLMediaPlayer player, int width, int height) {

        }
    };

    private com.pili.pldroid.player.PLMediaPlayer.OnErrorListener
            errorListener = new com.pili.pldroid.player.PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(com.pili.pldroid.player.PLMediaPlayer player, int errorCode) {
            // True only for -2002, -2001, -5 and -1, the codes after which a prepared player is
            // paused. -1 shows no error panel at all. For example, -110 shows the network panel
            // without pausing, while -2002 shows the server panel and then pauses.
            boolean callSystemDefault = false;
            switch (errorCode) {
                case -875574520:
                    handleError(-875574520);
                    break;
                case -825242872:
                    handleError(-825242872);
                    break;
                case -541478725:
                    handleError(-541478725);
                    break;
                case -2002:
                    handleError(-2002);
                    callSystemDefault = true;
                    break;
                case -2001:
                    handleError(-2001);
                    callSystemDefault = true;
                    break;
                case -111:
                    handleError(-111);
                    break;
                case -110:
                    handleError(-110);
                    break;
                case -11:
                    handleError(-11);
                    break;
                case -5:
                    handleError(-5);
                    callSystemDefault = true;
                    break;
                case -2:
                    handleError(-2);
                    break;
                case -1:
                    callSystemDefault = true;
                    break;
                default:
                    // Unlisted codes pass 0, which handleError does not list, so they get the
                    // server panel.
                    handleError(0);
                    break;
            }
            // pause the player for errors that need it once it has been prepared
            if (callSystemDefault && prepared) {
                textureView.pause();
            }

            // True for every code, including those that show nothing.
            return true;
        }
    };

    private com.pili.pldroid.player.PLMediaPlayer.OnCompletionListener
            completionListener = new com.pili.pldroid.player.PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(com.pili.pldroid.player.PLMediaPlayer player) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
        }
    };

    /**
     * Only the listed codes get the network panel. -825242872, -2002, -2001 and 0 fall to the
     * server panel. The overlay is shown in both cases.
     */
    private void handleError(int errorCode) {
        loadingView.setVisibility(GONE);
        switch (errorCode) {
            case -875574520:
            case -541478725:
            case -111:
            case -110:
            case -11:
            case -5:
            case -2:
                showNetError();
                break;
            default:
                showServerError();
                break;
        }

        loadingView.setVisibility(GONE);
        // Records the playback position before the overlay appears, so a later retry resumes from
        // there.
        showErrorView();
        // Set after every handled error, so the next overlay tap tries a local retry instead of
        // calling the RetryListener.
        errorType = "VideoError";
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Added after errorLayout, so in the FrameLayout the controller draws above the error overlay.
     * Also registered with the player so that the player drives it.
     */
    public void setMediaController(VideoPlayerView mediaController) {
        videoLayout.addView(mediaController);
        textureView.setMediaController(mediaController);
        this.mediaController = mediaController;
    }

    /**
     * The path is stored even though the player gets it straight away, because retry reuses it.
     */
    public void setUriPath(String path) {
        uriPath = path;
        if (textureView != null) {
            textureView.setVideoPath(path);
        }
    }

    /**
     * Does nothing before preparation. Once prepared, it also tells the controller to stop
     * treating the error view as shown.
     */
    public void resume() {
        if (textureView != null && prepared) {
            textureView.start();
            mediaController.setErrorViewShow(false);
        }
    }

    /**
     * When prepared and textureView.isPlaying() is true, the current frame is copied into the cover so the
     * paused view keeps showing it. Before preparation a fixed placeholder is shown instead.
     */
    public void pause() {
        if (textureView != null && prepared) {
            if (textureView.isPlaying()) {
                Bitmap bitmap = textureView.getTextureView().getBitmap();
                if (bitmap != null){
                    coverView.setVisibility(VISIBLE);
                    coverImageView.setImageBitmap(bitmap);
                }
            }
            // Called whether or not the player was playing. The frame copy above happens only
            // while it is playing.
            textureView.pause();
        }else {
            coverView.setVisibility(VISIBLE);
            coverImageView.setImageResource(R.drawable.bg_picture_book);
        }
    }

    /**
     * The request is recorded even when the call cannot act yet. If it arrives before preparation,
     * the prepare callback sees stopWhenReady, calls this again with prepared now true, and the
     * stop runs then.
     */
    public void stopPlayback() {
        stopWhenReady = true;
        if (!stopped && textureView != null && prepared) {
            stopped = true;
            // Any Throwable from the player call is dropped, and stopped stays true, so later
            // stopPlayback() calls do nothing.
            try {
                textureView.stopPlayback();
            } catch (Throwable ignore) {

            }
        }
    }

    /**
     * prepared is never cleared, so after an error in a prepared player this reloads uriPath,
     * seeks to the position captured in showErrorView and starts. Before the first preparation it
     * does nothing.
     */
    public void retry() {
        if (prepared) {
            textureView.setVideoPath(uriPath);
            textureView.seekTo(savedPosition);
            textureView.start();
        }
    }

    /**
     * The loading view and controller are shown even before preparation, but playback restarts
     * only once prepared.
     */
    public void reset(){
        loadingView.setVisibility(VISIBLE);
        mediaController.show();
        if (prepared){
            textureView.start();
        }
    }

    /**
     * Each tap toggles the controller. After a player error, the local retry runs only while the
     * network is available; offline, the tap only toggles. Otherwise the listener receives
     * errorType, which is null if handleError never ran.
     */
    private void onRetryTouched() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
        if ("VideoError".equals(errorType)) {
            if (NetworkUtils.isNetworkAvailable(context)) {
                loadingView.setVisibility(VISIBLE);
                retry();
            }
        } else {
            loadingView.setVisibility(VISIBLE);
            if (retryListener != null) {
                retryListener.onRetry(errorType);
            }
        }
    }

    /**
     * The same view also serves as the player's buffering indicator, so both the player and this
     * class change its visibility.
     */
    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
        textureView.setBufferingIndicator(loadingView);
    }

    public void showNetError() {
        netErrorView.setVisibility(VISIBLE);
        serverErrorView.setVisibility(GONE);
    }

    public void showServerError() {
        netErrorView.setVisibility(GONE);
        serverErrorView.setVisibility(VISIBLE);
    }

    public void setOnRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    public void showErrorView(){
        // Read before the controller is switched into its error state, so the position is the one
        // at the moment of the error.
        savedPosition = mediaController.getCurrentPosition();
        mediaController.setErrorViewShow(true);
        mediaController.showTips(false);
        mediaController.disableSeekBar();
        mediaController.show();
        errorLayout.setVisibility(VISIBLE);
        // The cover is hidden so that the overlay is not covered by it. hideErrorView reverses
        // both steps.
        coverView.setVisibility(GONE);
    }

    public void hideErrorView(){
        errorLayout.setVisibility(GONE);
        coverView.setVisibility(VISIBLE);
    }

    public void hideOverlays(){
        loadingView.setVisibility(GONE);
        coverView.setVisibility(GONE);
        mediaController.setCenterVisible(true);
        mediaController.show();
    }

    /**
     * Calls made directly on the returned player bypass the prepared and stopped checks of this
     * class.
     */
    public PLVideoTextureView getPLVideoTextureView() {
        return textureView;
    }

}

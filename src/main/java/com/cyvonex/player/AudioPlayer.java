/*
 * Defines a playback engine contract. A caller sets a source, then plays, pauses, stops or changes
 * speed, and learns of state changes and errors through a PlayerListener.
 */
package com.cyvonex.player;

/**
 * 播放引擎
 */
public interface AudioPlayer {

    /**
     * 播放资源
     */
    void setDataSource(String source);

    /**
     * 播放
     * @param restart 是否重新播放
     */
    void play(boolean restart);

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 停止播放
     */
    void stop();

    /**
     * 设置播放器监听器
     */
    void setListener(PlayerListener listener);

    /**
     * 设置倍速
     */
    void setSpeed(float speed);

    /**
     * 返回播放器绑定的资源url
     */
    String getSourceUrl();

    /**
     * Callbacks for engine state changes and errors, registered through setListener.
     */
    interface PlayerListener {
        void onPlaying();
        void onPaused();
        void onStopped();
        void onError(int errorCode, String message);
        void onBufferingChanged(boolean ready);
    }
}

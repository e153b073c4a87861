/*
 * Global switch that ExoAudioPlayer checks before writing debug logs.
 */
package com.cyvonex.player;

/**
 * 播放器log控制器
 */
public class PlayerLog {
    public static boolean enabled = false;
}

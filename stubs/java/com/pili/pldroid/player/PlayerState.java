package com.pili.pldroid.player;

/**
 * Stand-in for the PLDroidPlayer SDK's PlayerState (the SDK is not served): where a player is.
 */
public enum PlayerState {
    IDLE, PREPARING, PREPARED, BUFFERING, PLAYING, PAUSED, COMPLETED, ERROR
}

/*
 * Global flag for push logging, set by JPushHelper from its debug mode.
 */
package com.cyvonex.push.log;

/**
 * 推送log
 */
public class PushLog {
    public static boolean enabled = false;
}

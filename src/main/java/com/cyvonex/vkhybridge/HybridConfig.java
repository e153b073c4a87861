/*
 * Process-wide static settings: init fills deviceInfo, setUserAgent fills userAgent, and
 * debugEnabled gates router debug logging.
 */
package com.cyvonex.vkhybridge;

public class HybridConfig {
    public static String userAgent;
    public static String deviceInfo;
    public static boolean debugEnabled = false;
}

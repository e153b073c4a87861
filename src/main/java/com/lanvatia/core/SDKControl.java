/*
 * Holds SDK-wide static values: version and build strings, two integer limits, the sdkVersion that
 * CommonUtil.isRelease compares against Version.release, and log upload settings.
 */
package com.lanvatia.core;

import com.lanvatia.cube.util.Version;

public class SDKControl {

    public static final String VERSION = "1.0";
    public static final String BUILD = "1";
    public static final int RECORD_THREAD_YIELD = 1000;
    public static final int ENGINE_START_COUNT = 3;
    public static Version sdkVersion = Version.debug;
    
    /// 是否开启日志上传功能，默认为开启
    public static boolean LOG_UPLOAD_ENABLE = true;

    public static int LOG_UPLOAD_FROM = 0;

    public static int LOG_UPLOAD_TO = 0;
    
    /// 指定日志文件路径
    public static String lOG_FILE_PATH = "";

}

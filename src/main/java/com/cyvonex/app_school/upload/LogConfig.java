package com.cyvonex.app_school.upload;

/**
 * desc : log打印 类
 */
public class LogConfig {
    /**
     * Gates every upload debug log. Uploads log nothing unless this is set to true.
     */
    public static boolean enabled = false;
}

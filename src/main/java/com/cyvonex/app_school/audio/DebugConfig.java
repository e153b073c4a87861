/*
 * Static switch that AudioRecordManager checks before each of its debug log calls; it is false by
 * default.
 */
package com.cyvonex.app_school.audio;

public class DebugConfig {

  public static boolean debug = false;

}

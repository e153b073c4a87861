/*
 * Checks for a release build and counts words split on non-word characters, so "  Hello, world! "
 * gives 2 and "!!!" gives 0.
 */
package com.lanvatia.cube.util;

import com.lanvatia.core.SDKControl;

public class CommonUtil {
	public static boolean isRelease() {
		return SDKControl.sdkVersion == Version.release;
	}

	public static long getWordCount(String key) {
		String text = key.trim().replaceFirst("^\\W+", "");
		return text.isEmpty() ? 0 : text.split("\\W+").length;

	}
}

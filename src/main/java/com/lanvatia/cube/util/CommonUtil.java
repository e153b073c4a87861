package com.lanvatia.cube.util;

import com.lanvatia.core.SDKControl;

public class CommonUtil {
	public static boolean isRelease() {
		return SDKControl.sdkVersion == Version.release;
	}

	public static long getWordCount(String key) {
		return key.trim().split("\\W+").length;

	}
}

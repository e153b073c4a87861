/*
 * Global switches for debug logging and the scoring rank used in every launch.
 */
package com.cyvonex.app_school.speech;

import com.lanvatia.cube.pattern.Rank;

public final class EngineConfig {
    public static boolean debugEnabled = false;

    public static final Rank defaultRank = Rank.rank100;
}

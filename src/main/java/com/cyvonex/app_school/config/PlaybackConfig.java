/*
 * Static lookup tables for playback: speed multipliers with matching labels, quality labels, and
 * ten colour shape drawables for a picker.
 */
package com.cyvonex.app_school.config;

import com.cyvonex.app_school.R;

public class PlaybackConfig {
    /**
     * Matched index by index with speedLabels; index 1 is normal speed at 1f, and higher indexes
     * are slower.
     */
    public static final float[] playbackSpeeds = {1.33f, 1f, 0.8f, 0.66f};
    public static final String[] speedLabels = {"快速", "原速", "慢速", "很慢"};
    public static final String[] qualityLabels = {"WIFI-高清，移动-标清", "高清", "标清"};
    /**
     * Ten colour swatches, indexed from 0 to 9.
     */
    public static final int[] colorShapeIcons = {R.drawable.color1_shape, R.drawable.color2_shape, R.drawable.color3_shape,
            R.drawable.color4_shape, R.drawable.color5_shape, R.drawable.color6_shape, R.drawable.color7_shape,
            R.drawable.color8_shape, R.drawable.color9_shape, R.drawable.color10_shape};
}

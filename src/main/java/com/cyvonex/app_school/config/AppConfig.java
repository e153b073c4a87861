/*
 * Central static configuration: server endpoints and API path prefixes, plus tables of drawable
 * IDs and string IDs for avatars, tabs and age choices. Other classes read these fields directly,
 * with no accessors. The URL and path fields are mutable static fields, so any code can repoint
 * them at runtime. The array fields are final references, but their elements can still be written.
 */
package com.cyvonex.app_school.config;

import com.cyvonex.app_school.R;

public final class AppConfig {
    /**
     * Kept as query prefixes ending in "?", so callers append parameters straight after it.
     */
    public static String sensorsUrl = "http://sc.school-app.example:8006/sa?";
    public static String vtrackConfigUrl = "http://sc.school-app.example:8007/api/vtrack/config?";
    public static String apiV1Path = "/api/v1";
    public static String apiV2Path = "/api/v2";
    public static String campusApiUrl = "https://api-campus.school-app.example";
    public static String websiteUrl = "https://www.kids-site.example";
    public static String studentUrl = "http://student.kids-site.example";
    public static String  routerConfigUrl = "https://resource.school-app.example/app/config/router/app_router_config.json";

    // The resources for static data
    public static final int[] avatarIcons = {R.drawable.mine_icon_01, R.drawable.mine_icon_02,
            R.drawable.mine_icon_03, R.drawable.mine_icon_04, R.drawable.mine_icon_05, R.drawable.mine_icon_06, R.drawable.mine_icon_07, R.drawable.add_avatar};
    /**
     * Seven IDs, matched by index to the first seven avatar icons; the eighth icon, add_avatar,
     * has no ID.
     */
    public static final String[] avatarIds = {"01", "02", "03", "04", "05", "06", "07"};
    /**
     * Three tab indexes, from 0 to 2.
     */
    public static final int[] tabIndexes = {0, 1, 2};
    /**
     * Nine icons covering ages 4 to 12 in order, so index i stands for age i + 4.
     */
    public static final int[] ageNormalIcons = {R.drawable.age_4_normal, R.drawable.age_5_normal, R.drawable.age_6_normal,
            R.drawable.age_7_normal, R.drawable.age_8_normal, R.drawable.age_9_normal, R.drawable.age_10_normal,
            R.drawable.age_11_normal, R.drawable.age_12_normal};
    /**
     * Runs parallel to ageNormalIcons: the same index gives the highlighted version of the same
     * age.
     */
    public static final int[] ageSelectedIcons = {R.drawable.age_4_selected, R.drawable.age_5_selected,
            R.drawable.age_6_selected, R.drawable.age_7_selected, R.drawable.age_8_selected, R.drawable.age_9_selected,
            R.drawable.age_10_selected, R.drawable.age_11_selected, R.drawable.age_12_selected};
}

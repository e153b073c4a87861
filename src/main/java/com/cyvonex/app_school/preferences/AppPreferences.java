/*
 * Declares the app-wide preference entries stored under the base name "config" as a lazily created
 * singleton. Each public field is an SpConfigItem built by a BaseSpConfig helper from a key string
 * and a value of the item's type. Callers reach the items through getInstance. The items cover
 * account tokens, launch and guide flags, push client ids, recording and playback settings, and H5
 * URLs.
 */
package com.cyvonex.app_school.preferences;

import android.content.Context;

import com.cyvonex.app_school.util.prefs.BaseSpConfig;
import com.cyvonex.app_school.util.prefs.SpConfigItem;

public class AppPreferences extends BaseSpConfig {
    @Override
    protected String getBaseName() {
        return "config";
    }

    @Override
    protected int getIndex() {
        return -1;
    }

    private static AppPreferences instance;

    private AppPreferences(Context context) {
        super(context);
    }

    /**
     * Creates the instance on the first call, re-checking inside a lock so that two threads cannot
     * both build it. Later calls return the existing instance and ignore their context argument.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (ParentPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }


    /**
     * All items are built as field initializers. They therefore run after the BaseSpConfig
     * constructor returns.
     */
    public final SpConfigItem accountToken = stringItem("account_token", "");
    public final SpConfigItem refreshToken = stringItem("refresh_token", "");

    public final SpConfigItem lastGuideVersion = intItem("PREF_LAST_GUIDE_VER", 0);
    public final SpConfigItem isAppFirstLaunch = booleanItem("is_app_first_launch", true);
    public final SpConfigItem hasShownUserProtocol = booleanItem("has_show_user_protocol", false);
    public final SpConfigItem updateVersion = stringItem("updateVersion", "");
    public final SpConfigItem launchVersion = stringItem("launchVersion", "-1");
    public final SpConfigItem getuiClientToken = stringItem("getui_client_token", "");
    public final SpConfigItem jpushId = stringItem("jpush_id", "");
    public final SpConfigItem guideHome = booleanItem("guide_home", false);
    public final SpConfigItem followReadRecordGuide = booleanItem("follow_read_record_guide",false);

    public final SpConfigItem quickLearn = booleanItem("quick_learn", false);

    /**
     * Recording and playback settings: the float multiplier starts at 1, the score threshold at 50
     * and the speed at 1.
     */
    public final SpConfigItem recordDurationMultiplier = floatItem("record_duration_multiplier", 1f);
    public final SpConfigItem recordScoreThreshold = intItem("record_score_threshold", 50);
    public final SpConfigItem audioSpeed = intItem("audio_speed", 1);
    public final SpConfigItem netQuality = intItem("net_quality2", 2);
    public final SpConfigItem adPath = stringItem("ad_path", "");
    public final SpConfigItem guideAudioSpeedChange = booleanItem("guide_audio_speed_change",false); // 音频倍速引导

    public final SpConfigItem activateH5Url = stringItem("sp_activate_h5","");

    public final SpConfigItem guideH5Url = stringItem("sp_guide_h5","");
    public final SpConfigItem evaluationGuide = booleanItem("evaluation_guide", false);
}

/*
 * Declares preference entries about the parent account and the shown child, stored under the base
 * name "parent_data". It is a lazily created singleton like AppPreferences. Each public field is
 * an SpConfigItem built by a BaseSpConfig helper from a key and a value of the item's type. The
 * child's profile, class and school details are grouped together, followed by the phone number and
 * the upgrade, launch and class-result flags.
 */
package com.cyvonex.app_school.preferences;

import android.content.Context;

import com.cyvonex.app_school.util.prefs.BaseSpConfig;
import com.cyvonex.app_school.util.prefs.SpConfigItem;

public class ParentPreferences extends BaseSpConfig {

    @Override
    protected String getBaseName() {
        return "parent_data";
    }

    @Override
    protected int getIndex() {
        return 1;
    }

    private static ParentPreferences instance;

    private ParentPreferences(Context context) {
        super(context);
    }

    /**
     * The first caller's context is used to build the instance, and later context arguments are
     * ignored. The null check is repeated inside the lock so that concurrent first calls create
     * only one instance.
     */
    public static ParentPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (ParentPreferences.class) {
                if (instance == null) {
                    instance = new ParentPreferences(context);
                }
            }
        }
        return instance;
    }


    /**
     * Holds the id of the child currently shown, as a string. It starts empty.
     */
    public final SpConfigItem showingBabyId = stringItem("showingBabyId", "");

    /**
     * The child's profile and class items. Gender and age start at -1, grade and class type at 1.
     */
    public final SpConfigItem newClassId = stringItem("baby_new_class_id_", "");
    public final SpConfigItem englishName = stringItem("baby_english_name_", "");
    public final SpConfigItem chineseName = stringItem("baby_chinese_name_", "");
    public final SpConfigItem gender = intItem("baby_gender_", -1);
    public final SpConfigItem grade = intItem("baby_grade_", 1);
    public final SpConfigItem newClassName = stringItem("baby_new_class_name_", "");
    public final SpConfigItem classType = intItem("baby_class_", 1);
    public final SpConfigItem age = intItem("baby_age_", -1);
    public final SpConfigItem avatar = stringItem("baby_avatar_", "01");
    public final SpConfigItem avatarUrl = stringItem("baby_avatar_url_", "");

    /**
     * The crown status starts at 0 and inSchool starts true. The class and school id and name
     * items start empty.
     */
    public final SpConfigItem crownStatus = intItem("baby_crown_status_", 0);
    public final SpConfigItem inSchool = booleanItem("baby_in_school_", true);
    public final SpConfigItem classId = stringItem("baby_class_id_", "");
    public final SpConfigItem className = stringItem("baby_class_name_", "");
    public final SpConfigItem schoolId = stringItem("baby_school_id_", "");
    public final SpConfigItem schoolName = stringItem("baby_school_name_", "");

    /**
     * Account and upgrade items. The version code starts at -1 and the upgrade counter at 0.
     */
    public final SpConfigItem phoneNumber = stringItem("phone_number_", "");
    public final SpConfigItem versionCode = intItem("Version_code", -1);
    public final SpConfigItem showUpgrade = booleanItem("show_upgrade", false);
    public final SpConfigItem showUpgradeTimes = intItem("show_upgrade_times", 0);
    public final SpConfigItem showLaunch = booleanItem("show_launch", false);
    public final SpConfigItem showClassResult = booleanItem("show_get_class_result", true);
}

/*
 * Holds the signed-in student's profile: names, avatar, class and school, age, gender, grade and
 * class numbers, crown status and whether the student is in a school. It has only getters, so the
 * app reads it but never changes it. Each getter keeps the field's underscore name, so getZh_name
 * returns zh_name.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * The signed-in student's profile (GET /api/v1/me).
 */
public class UserInfo implements NoProguard {

    private String id;
    private String zh_name;
    private String en_name;
    /**
     * Both avatar and avatar_url are kept and returned as they are; nothing here derives one from
     * the other.
     */
    private String avatar;
    private String class_id;
    private String class_name;
    private String school_id;
    private String school_name;
    private int age;
    private int gender;
    /**
     * new_class_id and new_class_name sit beside class_id and class_name, and each pair is
     * returned unchanged.
     */
    private String new_class_id;
    private int grade_num;
    private int class_num;
    private String new_class_name;
    private String avatar_url;
    private int crown_status;
    private boolean is_in_school;

    public String getId() {
        return id;
    }

    public String getZh_name() {
        return zh_name;
    }

    public String getEn_name() {
        return en_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getClass_id() {
        return class_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public String getSchool_id() {
        return school_id;
    }

    public String getSchool_name() {
        return school_name;
    }

    public int getAge() {
        return age;
    }

    public int getGender() {
        return gender;
    }

    public String getNew_class_id() {
        return new_class_id;
    }

    public int getGrade_num() {
        return grade_num;
    }

    public int getClass_num() {
        return class_num;
    }

    public String getNew_class_name() {
        return new_class_name;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public int getCrown_status() {
        return crown_status;
    }

    /**
     * The boolean getter repeats the field name, is_in_school, instead of the usual isInSchool
     * form.
     */
    public boolean is_in_school() {
        return is_in_school;
    }
}

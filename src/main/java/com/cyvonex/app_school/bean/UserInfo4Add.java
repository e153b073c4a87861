/*
 * Carries a new student's name, grade number and class number; it has only setters, so the app
 * fills it in and reads nothing back.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * The profile a new student adds (POST /api/v2/me).
 */
public class UserInfo4Add implements NoProguard {

    private String name;
    private int grade_num;
    private int class_num;

    public void setName(String name) {
        this.name = name;
    }

    public void setGradeNum(int grade_num) {
        this.grade_num = grade_num;
    }

    public void setClassNum(int class_num) {
        this.class_num = class_num;
    }
}

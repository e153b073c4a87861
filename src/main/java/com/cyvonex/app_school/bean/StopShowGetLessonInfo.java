/*
 * Holds one int never_reminder behind accessors named Boxshow; it reads 0 until set.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

public class StopShowGetLessonInfo implements NoProguard{

    private int never_reminder;

    public int getBoxshow() {
        return never_reminder;
    }

    public void setBoxshow(int never_reminder) {
        this.never_reminder = never_reminder;
    }
}

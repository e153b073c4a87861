package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * A finished reading of a picture book: the session it belongs to and its length in seconds.
 */
public class PicBookReadInfo implements NoProguard {

    private String uuid;
    private int duration;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

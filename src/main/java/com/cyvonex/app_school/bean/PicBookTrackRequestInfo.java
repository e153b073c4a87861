package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

/**
 * A finished recording or evaluation of a picture book as submitted: the reading session's uuid,
 * the overall score and one result per page.
 */
public class PicBookTrackRequestInfo implements NoProguard {
    private String uuid;
    private int score;
    private List<AudioRecordResult> pages;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setPages(List<AudioRecordResult> pages) {
        this.pages = pages;
    }
}

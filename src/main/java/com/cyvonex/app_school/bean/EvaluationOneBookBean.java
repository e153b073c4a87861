package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * One evaluation of a book: when it was made (seconds since the epoch), its score, whether a
 * teacher has reviewed it and the link to its report.
 */
public class EvaluationOneBookBean implements NoProguard {

    private long create_time;
    private float score;
    private boolean reviewed;
    private String link;

    public long getCreate_time() {
        return create_time;
    }

    public float getScore() {
        return score;
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public String getLink() {
        return link;
    }
}

package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

/**
 * A picture book's exercise as graded: answers right and wrong, and the accuracy as shown ("50%").
 */
public class PicBookHomeworkResultInfo implements NoProguard {

    private int correct;
    private int incorrect;
    private String accuracy;

    public int getCorrect() {
        return correct;
    }

    public int getIncorrect() {
        return incorrect;
    }

    public String getAccuracy() {
        return accuracy;
    }
}

package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.ArrayList;

/**
 * A picture book's exercise handed in: the reading session it belongs to and the answers.
 */
public class PicBookHomeworkAnswers implements NoProguard {

    private String uuid;
    private ArrayList<AnswerBean> answers;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAnswers(ArrayList<AnswerBean> answers) {
        this.answers = answers;
    }
}

package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.proguard.NoProguard;

/**
 * One answer a choice question offers: its id, whether it is the right one, and its picture.
 */
public class QuestionAnswerBean implements NoProguard {

    private String id;
    private boolean is_correct;
    private PicBookDetailBean.QuestionsBean.MaterialBean material;

    public String getId() {
        return id;
    }

    public boolean isIs_correct() {
        return is_correct;
    }

    public PicBookDetailBean.QuestionsBean.MaterialBean getMaterial() {
        return material;
    }
}

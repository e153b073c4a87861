/*
 * Wraps a list of questions typed as PicBookDetailBean.QuestionsBean, so changes to that nested
 * type change what this list holds; the list stays null until set.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

public class QuestionListBean implements NoProguard{

    private List<PicBookDetailBean.QuestionsBean> questions;

    public List<PicBookDetailBean.QuestionsBean> getQuestions() {
        return questions;
    }

    public void setQuestions(List<PicBookDetailBean.QuestionsBean> questions) {
        this.questions = questions;
    }

}

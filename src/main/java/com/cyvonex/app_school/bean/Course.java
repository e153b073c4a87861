/*
 * A lesson's name, its kind of materials and the questions that follow it. The questions reuse
 * PicBookDetailBean's question type.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.picturebook.mvp.PicBookDetailBean;
import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

/**
 * A lesson as MainApi.getLessonDetail returns it: combine type 1 is a lesson video, whose
 * materials name the video file.
 */
public class Course implements NoProguard {

    private String name;
    /**
     * A plain int code, not an enum. FinishedMission.LessonsBean has a field of the same name,
     * where 1 is a video and 2 a picture book.
     */
    private int materials_combine_type;
    private Materials materials;
    private List<PicBookDetailBean.QuestionsBean> questions;

    public String getName() {
        return name;
    }

    public int getMaterials_combine_type() {
        return materials_combine_type;
    }

    public Materials getMaterials() {
        return materials;
    }

    public List<PicBookDetailBean.QuestionsBean> getQuestions() {
        return questions;
    }

    /**
     * Only the resource URL is read from a lesson's materials.
     */
    public static class Materials implements NoProguard {
        private String resource_url;

        public String getResource_url() {
            return resource_url;
        }
    }
}

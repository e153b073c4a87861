package com.cyvonex.app_school.picturebook.mvp;

import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

/**
 * A picture book's pages (one image and one audio file each) and its questions, as
 * PicBookApi.getLessonDetailById returns them.
 */
public class PicBookDetailBean implements NoProguard {

    private String name;
    private List<MaterialsBean> materials;
    private List<QuestionsBean> questions;

    public String getName() {
        return name;
    }

    public List<MaterialsBean> getMaterials() {
        return materials;
    }

    public List<QuestionsBean> getQuestions() {
        return questions;
    }

    public static class MaterialsBean implements NoProguard {
        private String image_url;
        private String audio_url;

        public String getImage_url() {
            return image_url;
        }

        public String getAudio_url() {
            return audio_url;
        }
    }

    public static class QuestionsBean implements NoProguard {
        private int type;
        private int answer_type;

        public int getType() {
            return type;
        }

        public int getAnswer_type() {
            return answer_type;
        }
    }
}

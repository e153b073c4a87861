package com.cyvonex.app_school.picturebook.mvp;

import com.cyvonex.app_school.bean.QuestionAnswerBean;
import com.cyvonex.app_school.proguard.NoProguard;

import java.util.List;

/**
 * A picture book's pages (one image and one audio file each) and its questions, as
 * PicBookApi.getLessonDetailById returns them (getPicBookExercise: its name and questions).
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
        private String id;
        private int type;
        private String type_cname;
        private int answer_type;
        private String stem;
        private MaterialBean material;
        private List<QuestionAnswerBean> answers;

        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public String getType_cname() {
            return type_cname;
        }

        public int getAnswer_type() {
            return answer_type;
        }

        public String getStem() {
            return stem;
        }

        public MaterialBean getMaterial() {
            return material;
        }

        public List<QuestionAnswerBean> getAnswers() {
            return answers;
        }

        /**
         * What a question (or one of its answers) plays or shows: a picture or audio file, and for
         * a read-aloud the text to say (content_type 0 a word, else a sentence).
         */
        public static class MaterialBean implements NoProguard {
            private String resource_url;
            private int content_type;
            private String content;

            public String getResource_url() {
                return resource_url;
            }

            public int getContent_type() {
                return content_type;
            }

            public String getContent() {
                return content;
            }
        }
    }
}

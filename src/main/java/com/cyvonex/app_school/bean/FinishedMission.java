/*
 * Each lesson pairs display data (name, cover, level) with its material kind and a
 * LearningFlowsBean holding the state of each step. The total, not the size of this page's list,
 * tells how many lessons exist in all.
 */
package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the home screen's lessons and the total the server has for the filters sent.
 */
public class FinishedMission implements NoProguard {

    /**
     * Counts lessons across all pages, so compare it with the number loaded so far, not with this
     * page's size. setTotal allows it to be overwritten after parsing.
     */
    private int total;
    /**
     * There is no setter, so this stays null unless it is filled from the response.
     */
    private List<LessonsBean> lessons;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<LessonsBean> getLessons() {
        return lessons;
    }

    public static class LessonsBean implements NoProguard {
        private String id;
        private String name;
        private String cover_url;
        private String level_id;
        private String level_;
        /** 1 video, 2 picture book; 0 and 3 are not supported. */
        private int materials_combine_type;
        /**
         * The only member of LessonsBean with a setter, so a lesson's step states can be replaced
         * after loading.
         */
        private LearningFlowsBean learning_flows;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCover_url() {
            return cover_url;
        }

        public String getLevel_id() {
            return level_id;
        }

        public String getLevel_() {
            return level_;
        }

        public int getMaterials_combine_type() {
            return materials_combine_type;
        }

        public LearningFlowsBean getLearning_flows() {
            return learning_flows;
        }

        public void setLearning_flows(LearningFlowsBean learning_flows) {
            this.learning_flows = learning_flows;
        }

        /** Each step: 0 not in the lesson, 1 to do, 2 done. */
        public static class LearningFlowsBean implements NoProguard, Serializable {
            /**
             * Serializable, unlike the bean that holds it, so it can be put in an Intent or Bundle
             * on its own. Example: preview 2, read 1 and exercise 0 mean the preview is done,
             * reading is still to do and the lesson has no exercise.
             */
            private int preview;
            private int read;
            private int exercise;
            private int tape;
            private int evaluation;

            public int getPreview() {
                return preview;
            }

            public void setPreview(int preview) {
                this.preview = preview;
            }

            public int getRead() {
                return read;
            }

            /**
             * Any int is accepted here. Only 0, 1 and 2 carry meaning under the rule above.
             */
            public void setRead(int read) {
                this.read = read;
            }

            public int getExercise() {
                return exercise;
            }

            public void setExercise(int exercise) {
                this.exercise = exercise;
            }

            public int getTape() {
                return tape;
            }

            public void setTape(int tape) {
                this.tape = tape;
            }

            public int getEvaluation() {
                return evaluation;
            }

            public void setEvaluation(int evaluation) {
                this.evaluation = evaluation;
            }
        }
    }
}

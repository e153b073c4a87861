package com.cyvonex.app_school.bean;

import com.cyvonex.app_school.proguard.NoProguard;

import java.io.Serializable;

/**
 * A page of lessons; LearningFlowsBean holds the state of a lesson's steps (preview, read,
 * exercise, tape, evaluation).
 */
public class FinishedMission implements NoProguard {

    public static class LessonsBean implements NoProguard {

        public static class LearningFlowsBean implements NoProguard, Serializable {
            private int preview;
            private int read;
            private int exercise;
            private int tape;
            private int evaluation;

            public void setPreview(int preview) {
                this.preview = preview;
            }

            public void setRead(int read) {
                this.read = read;
            }

            public void setExercise(int exercise) {
                this.exercise = exercise;
            }

            public void setTape(int tape) {
                this.tape = tape;
            }

            public void setEvaluation(int evaluation) {
                this.evaluation = evaluation;
            }
        }
    }
}

/*
 * Decides whether a question list holds any question outside the two skipped type/answer_type
 * pairs (0,0) and (1,3); a null or empty list counts as holding none.
 */
package com.cyvonex.app_school.picturebook.mvp;

import java.util.List;

public class PicBookQuestionChecker {

    public static boolean hasValidQuestions(List<PicBookDetailBean.QuestionsBean> questions) {
        if (questions == null || questions.size() == 0) {
            return false;
        }
        for (PicBookDetailBean.QuestionsBean question : questions) {
            if (question.getType() == 0 && question.getAnswer_type() == 0) {
                continue;
            }

            if (question.getType() == 1 && question.getAnswer_type() == 3) {
                continue;
            }
            // The first question matching neither pair ends the scan: type 1 with answer_type 0
            // returns true, while a list of only (0,0) and (1,3) returns false.
            return true;
        }
        return false;
    }

}
